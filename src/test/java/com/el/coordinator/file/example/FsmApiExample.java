/*
 * Runs the basic flow against a live service: reserve a code and a token, upload the file with
 * them, look up its details, download it and delete it, printing each result. The steps must run
 * in this order, because the upload needs the applied code and token, and every later call uses
 * the code that the upload returned.
 */
package com.el.coordinator.file.example;

import java.io.File;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.api.FsmApiRequest;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.StartFileUploadVO;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.web.client.RestTemplate;

/**
 * The README's example: uploads a file to the service, reads its details, downloads it and
 * deletes it. Arguments: the service's base URL and the file's path.
 */
public class FsmApiExample {

	public static void main(String[] args) throws Exception {
		// args[0] is the base URL and args[1] the file path; with fewer arguments this throws
		// ArrayIndexOutOfBoundsException.
		FsmApiRequest fsm = new FsmApiRequest(args[0], new RestTemplate(), new ObjectMapper());
		File file = new File(args[1]);

		CreatFileUploadInfoParam apply = new CreatFileUploadInfoParam();
		apply.setOriginalName(file.getName());
		ApiResult<CreatFileUploadInfoVO> applied = fsm.applyFileUploadInfo(apply);
		System.out.println("apply: " + applied);

		StartFileUploadParam upload = new StartFileUploadParam();
		// A result without data, such as one built by ApiResult.fail, makes getData() null here,
		// so this line throws NullPointerException.
		upload.setFileCode(applied.getData().getFileCode());
		upload.setFileToKen(applied.getData().getFileToKen());
		ApiResult<StartFileUploadVO> uploaded = fsm.startFileUploadFile(file, upload);
		System.out.println("upload: " + uploaded);

		String fileCode = uploaded.getData().getFileCode();
		System.out.println("details: " + fsm.findFileCodeOne(fileCode));

		HttpEntity<Resource> download = fsm.download(fileCode, null);
		// contentLength can throw IOException, which main declares.
		System.out.println("download: " + download.getBody().contentLength() + " bytes, "
				+ download.getHeaders().getContentType());

		System.out.println("delete: " + fsm.deleteFile(fileCode));
	}

}
