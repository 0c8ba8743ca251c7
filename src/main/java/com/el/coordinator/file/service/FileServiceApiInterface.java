/*
 * Declares the client operations of the file service. Lookups, deletes and existence checks answer
 * ApiResult, while downloads answer HttpEntity or ResponseEntity wrapping a Resource or a
 * StreamingResponseBody. A whole-file upload takes two calls: applyFileUploadInfo yields a code
 * and a token, which StartFileUploadParam carries into startFileUploadFile or
 * startFileUploadResource. A chunked upload starts with applyChunk, whose Long is the uploadId
 * that each FileChunkSaveVO given to uploadChunk names, and the resource there may be null.
 * Packaging either streams the archive at once through downloadByPackage, or runs applyPackage,
 * packageResult and downloadPackage in turn with the same applyId.
 */
package com.el.coordinator.file.service;

import java.io.File;
import java.util.List;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.PackageResultVO;
import com.el.coordinator.file.vo.StartFileUploadVO;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 文件服务接口
 */
public interface FileServiceApiInterface {

	ApiResult<CreatFileUploadInfoVO> applyFileUploadInfo(CreatFileUploadInfoParam creatFileUploadInfoParam);

	ApiResult<StartFileUploadVO> startFileUploadFile(File file, StartFileUploadParam startFileUploadParam);

	ApiResult<StartFileUploadVO> startFileUploadResource(Resource resource, StartFileUploadParam startFileUploadParam);

	ApiResult<Long> applyChunk(CreatFileUploadInfoParam reqVO);

	ApiResult<StartFileUploadVO> uploadChunk(@Nullable Resource file, FileChunkSaveVO reqVO);

	ApiResult<Integer> deleteFile(String fileCode);

	ApiResult<PagingVO<FileUploadInfoVO>> search(FileUploadInfoQueryParam fileUploadInfoQueryParam);

	ApiResult<FileUploadInfoVO> findFileCodeOne(String fileCode);

	ApiResult<Boolean> exsits(String fileCode);

	ApiResult<Boolean> exsits(List<String> fileCodes);

	HttpEntity<Resource> download(String fileCode, String childFlag);

	HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag);

	ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param);

	ApiResult<Long> applyPackage(FilePackageParam param);

	ApiResult<PackageResultVO> packageResult(Long applyId);

	ResponseEntity<StreamingResponseBody> downloadPackage(Long applyId, String packageName);

}
