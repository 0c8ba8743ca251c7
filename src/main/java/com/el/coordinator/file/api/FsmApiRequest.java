/*
 * An HTTP client for a remote file service. Each public method puts a fixed path under the
 * configured base URL and calls it through the shared RestTemplate. Most calls read the reply as
 * text, parse it in convertResult into the matching ApiResult type, and turn any exception into
 * ApiResult.fail, so callers get a result object rather than an exception. applyPackage returns an
 * id that the caller passes to packageResult and downloadPackage. The download methods return
 * response entities: download buffers the whole file in memory with retries, while the streaming
 * ones copy the remote body into the client's output only when the response is written.
 */
package com.el.coordinator.file.api;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.ObjectUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.enums.FsmApiConstantEnum;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.service.FileServiceApiInterface;
import com.el.coordinator.file.utils.ParserUtil;
import com.el.coordinator.file.vo.CreatFileUploadInfoVO;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.el.coordinator.file.vo.FileUploadInfoVO;
import com.el.coordinator.file.vo.PackageResultVO;
import com.el.coordinator.file.vo.StartFileUploadVO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Slf4j
public class FsmApiRequest implements FileServiceApiInterface {

	/**
	 * Base address that every endpoint path is appended to; each path begins with "/".
	 */
	private final String serviceUrl;

	/**
	 * Shared by all calls, including the lambdas that run later when a streamed response is
	 * written.
	 */
	private final RestTemplate restTemplate;

	/**
	 * Used only by convertResult to parse response text into the generic ApiResult types.
	 */
	private final ObjectMapper objectMapper;

	/**
	 * Builds the default zip name, a 17-digit timestamp of the current time, when no package name
	 * is given; DateTimeFormatter is immutable, so one instance serves all threads.
	 */
	private final DateTimeFormatter formatterLong = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	public FsmApiRequest(String serviceUri, RestTemplate restTemplate, ObjectMapper objectMapper) {
		this.serviceUrl = serviceUri;
		this.restTemplate = restTemplate;
		this.objectMapper = objectMapper;
	}

	/**
	 * 申请文件(生成fileToken)
	 *
	 * @param creatFileUploadInfoParam 申请文件唯一主键
	 * @return 返回fileToken和申请id
	 */
	@Override
	public ApiResult<CreatFileUploadInfoVO> applyFileUploadInfo(CreatFileUploadInfoParam creatFileUploadInfoParam) {
		// The parameter is written as the JSON body; the reply is taken as a String so
		// convertResult can parse it with a full generic type.
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/applyFileUploadInfo";
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		try {
			ResponseEntity<String> result = this.restTemplate
					.exchange(url, HttpMethod.POST, new HttpEntity<>(creatFileUploadInfoParam, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<CreatFileUploadInfoVO>>() {
			}, url, "上传文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			// Network errors, status errors from the RestTemplate, and JSON parse errors from
			// convertResult all end here as a failed result.
			log.error("上传文件异常：{}", url, e);
			return ApiResult.fail("上传文件失败：" + e.getMessage());
		}
	}

	/**
	 * 上传文件
	 *
	 * @param file 文件
	 * @param startFileUploadParam 文件token和文件id
	 * @return 文件对象
	 */
	@Override
	public ApiResult<StartFileUploadVO> startFileUploadFile(File file, StartFileUploadParam startFileUploadParam) {
		// Wraps the file so the multipart part is streamed from disk, then the Resource overload
		// does the request.
		FileSystemResource resource = new FileSystemResource(file);
		return this.startFileUploadResource(resource, startFileUploadParam);
	}

	/**
	 * 上传文件
	 *
	 * @param resource 文件
	 * @param startFileUploadParam 文件token和文件id
	 * @return 文件对象
	 */
	@Override
	public ApiResult<StartFileUploadVO> startFileUploadResource(Resource resource,
			StartFileUploadParam startFileUploadParam) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm" + FsmApiConstantEnum.API_POST_UPLOAD.getUrl();
		// A Resource value in this map makes the form converter send that entry as a file part;
		// the other entries go as plain form fields.
		MultiValueMap<String, Object> requestEntity = new LinkedMultiValueMap<>();
		requestEntity.add("fileCode", startFileUploadParam.getFileCode());
		// The form field name is spelled as the service reads it.
		requestEntity.add("fileToKen", startFileUploadParam.getFileToKen());
		requestEntity.add("file", resource);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.MULTIPART_FORM_DATA);
		try {
			ResponseEntity<String> result = this.restTemplate
					.exchange(url, HttpMethod.POST, new HttpEntity<>(requestEntity, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<StartFileUploadVO>>() {
			}, url, "上传文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("上传文件异常：{}", url, e);
			return ApiResult.fail("上传文件失败：" + e.getMessage());
		}
	}

	/**
	 * 申请分片id
	 *
	 * @param reqVO fileToken
	 * @return 分片id
	 */
	@Override
	public ApiResult<Long> applyChunk(CreatFileUploadInfoParam reqVO) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/apply/chunk";
		try {
			// With null headers the content type comes from the message converter chosen for the
			// parameter object.
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.POST,
					new HttpEntity<>(reqVO, null), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<Long>>() {
			}, url, "上传文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("申请分片上传文件异常：{}", url, e);
			return ApiResult.fail("上传文件失败：" + e.getMessage());
		}
	}

	/**
	 * 分片上传文件
	 *
	 * @param file 分片文件，可为空
	 * @param reqVO 文件保存信息
	 * @return 返回文件详情
	 */
	@Override
	public ApiResult<StartFileUploadVO> uploadChunk(@Nullable Resource file, FileChunkSaveVO reqVO) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/upload/chunk";
		MultiValueMap<String, Object> requestEntity = new LinkedMultiValueMap<>();
		// The file part is left out when null, so a request can carry only the upload id, merge
		// flag and part number.
		if (file != null) {
			requestEntity.add("file", file);
		}
		requestEntity.add("uploadId", reqVO.getUploadId());
		// Always sent: a null merge value becomes false.
		requestEntity.add("merge", Boolean.TRUE.equals(reqVO.getMerge()));
		if (reqVO.getPartNumber() != null) {
			requestEntity.add("partNumber", reqVO.getPartNumber());
		}
		HttpHeaders headers = new HttpHeaders();
		// Set as a raw string; the form converter adds the multipart boundary when it writes the
		// body.
		headers.set("Content-Type", "multipart/form-data");
		try {
			ResponseEntity<String> result = this.restTemplate
					.exchange(url, HttpMethod.POST, new HttpEntity<>(requestEntity, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<StartFileUploadVO>>() {
			}, url, "上传文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("分片上传异常：{}", url, e);
			return ApiResult.fail("上传文件失败：" + e.getMessage());
		}
	}

	/**
	 * 删除文件
	 *
	 * @param fileCode 文件主键
	 * @return 删除结果
	 */
	@Override
	public ApiResult<Integer> deleteFile(String fileCode) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/deleteFile/{fileCode}";
		// The fileCode is filled into the {fileCode} placeholder here, before the request, so
		// exchange is given no URI variables.
		url = ParserUtil.parse1(url, fileCode);
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		try {
			// Deletion is a PUT with no body; only the form content type header is sent.
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.PUT,
					new HttpEntity<>(null, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<Integer>>() {
			}, url, "删除文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("删除文件异常：{}", url, e);
			return ApiResult.fail("删除文件失败：" + e.getMessage());
		}
	}

	/**
	 * 分页查询
	 *
	 * @param fileUploadInfoQueryParam 分页参数
	 * @return 分页文件信息
	 */
	@Override
	public ApiResult<PagingVO<FileUploadInfoVO>> search(FileUploadInfoQueryParam fileUploadInfoQueryParam) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/search";
		// Empty headers leave the content type to the converter, as in applyChunk.
		HttpHeaders headers = new HttpHeaders();
		try {
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.POST,
					new HttpEntity<>(fileUploadInfoQueryParam, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<PagingVO<FileUploadInfoVO>>>() {
			}, url, "查询文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("查询文件异常：{}", url, e);
			return ApiResult.fail("查询文件失败：" + e.getMessage());
		}
	}

	/**
	 * 获取文件详情
	 *
	 * @param fileCode 文件编码
	 * @return 文件详情
	 */
	@Override
	public ApiResult<FileUploadInfoVO> findFileCodeOne(String fileCode) {
		// Same URL pattern as the other single-file calls, only built with a StringBuilder.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(this.serviceUrl).append("/coordinator/el-fsm-service").append("/api/fsm")
				.append("/getFileUploadInfoByFileCode/{fileCode}");
		String url = stringBuilder.toString();
		url = ParserUtil.parse1(url, fileCode);
		HttpHeaders headers = new HttpHeaders();
		try {
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.GET,
					new HttpEntity<>(null, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<FileUploadInfoVO>>() {
			}, url, "查询文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("查询文件异常：{}", url, e);
			return ApiResult.fail("查询文件失败：" + e.getMessage());
		}
	}

	/**
	 * 文件是否存在
	 *
	 * @param fileCode 文件编码
	 * @return 存在/不存在
	 */
	@Override
	public ApiResult<Boolean> exsits(String fileCode) {
		// The single code goes in the path and is sent as GET; the list overload below posts the
		// codes as the body.
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/exists/{fileCode}";
		url = ParserUtil.parse1(url, fileCode);
		HttpHeaders headers = new HttpHeaders();
		try {
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.GET,
					new HttpEntity<>(null, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<Boolean>>() {
			}, url, "查询文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("查询文件异常：{}", url, e);
			return ApiResult.fail("查询文件失败：" + e.getMessage());
		}
	}

	/**
	 * 文件是否存在
	 *
	 * @param fileCodes 文件编码集合
	 * @return 存在/不存在
	 */
	@Override
	public ApiResult<Boolean> exsits(List<String> fileCodes) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/exists";
		HttpHeaders headers = new HttpHeaders();
		try {
			// The whole list is the request body; the single Boolean in the reply covers the whole
			// list.
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.POST,
					new HttpEntity<>(fileCodes, headers), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<Boolean>>() {
			}, url, "查询文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("查询文件异常：{}", url, e);
			return ApiResult.fail("查询文件失败：" + e.getMessage());
		}
	}

	/**
	 * 下载文件，使用内存临时存储
	 *
	 * @param fileCode 文件code
	 * @param childFlag 子标识
	 * @return 文件
	 */
	@Override
	public HttpEntity<Resource> download(String fileCode, String childFlag) {
		// childFlag is appended as literal text, null becoming an empty value, while {fileCode} is
		// filled from the URI variables passed to exchange.
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/download/{fileCode}?childFlag="
				+ ObjectUtil.defaultIfNull(childFlag, "");
		ResponseEntity<byte[]> entity = null;
		MediaType mediaType = null;
		// Up to 3 attempts with pauses of 2 s and 3 s; it stops at the first 2xx reply with a
		// non-empty body.
		for (int times = 1; true; times++) {
			try {
				// A thrown attempt leaves entity as it was, so after the loop entity holds the
				// last reply that arrived, or null if every attempt threw.
				entity = this.restTemplate.exchange(url, HttpMethod.GET, null, byte[].class, fileCode, childFlag);
			}
			catch (RestClientException e) {
				log.error("下载文件异常：{}", fileCode, e);
			}
			if (entity != null && entity.getStatusCode().is2xxSuccessful()
					&& ArrayUtil.isNotEmpty(entity.getBody())) {
				mediaType = entity.getHeaders().getContentType();
				break;
			}
			if (times >= 3) {
				break;
			}
			try {
				// An interrupt only cuts this pause short; the loop goes on to the next attempt.
				TimeUnit.SECONDS.sleep(times + 1);
			}
			catch (InterruptedException e) {
				// ignore
			}
		}
		// Null here means no attempt got any reply, which is answered with 400.
		if (entity == null) {
			return ResponseEntity.badRequest().build();
		}
		// A reply without bytes is answered with 404.
		if (ArrayUtil.isEmpty(entity.getBody())) {
			return ResponseEntity.notFound().build();
		}
		// Uses the content type from the successful reply, or octet-stream when it gave none; the
		// bytes are wrapped in memory.
		return ResponseEntity.ok()
			.contentType(ObjectUtil.defaultIfNull(mediaType, MediaType.APPLICATION_OCTET_STREAM))
			.body(new ByteArrayResource(entity.getBody()));
	}

	/**
	 * 下载文件
	 *
	 * @param fileCode 文件code
	 * @param childFlag 子标识
	 * @return 结果
	 */
	@Override
	public HttpEntity<StreamingResponseBody> downloadStreaming(String fileCode, String childFlag) {
		// The file details are needed first for the download name; the lookup is retried while its
		// data is null.
		var infoVO = this.findFileCodeOne(fileCode).getData();
		// Up to 4 more lookups, pausing 1, 2, 3 and 4 s before each, so at most 5 calls and 10 s
		// of waiting before 404.
		for (int times = 1; infoVO == null && times < 5; times++) {
			try {
				TimeUnit.SECONDS.sleep(times);
			}
			catch (InterruptedException e) {
				// ignore
			}
			infoVO = this.findFileCodeOne(fileCode).getData();
		}
		if (infoVO == null) {
			return ResponseEntity.notFound().build();
		}
		// URLEncoder encodes as a form value, so the '+' it gives for a space is turned into %20
		// (a real '+' is %2B by then) and the filename keeps its spaces.
		ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
			.filename(URLEncoder.encode(infoVO.getOriginalName(), StandardCharsets.UTF_8).replace("+", "%20"))
			.build();
		// The body runs only when the response is written. writeStream does its own retries, and
		// the stream is closed once those end, whether or not they succeeded. A copy that broke
		// midway is thrown on instead, so the response does not end as if complete.
		StreamingResponseBody responseBody = (outputStream) -> {
			// Runs on the thread that writes the response, after this method has already returned
			// the 200 headers.
			this.writeStream(fileCode, childFlag, outputStream);
			outputStream.close();
		};
		return ResponseEntity.ok()
			.contentType(MediaType.APPLICATION_OCTET_STREAM)
			.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
			.body(responseBody);
	}

	/**
	 * 打包下载文件
	 * @param param 参数信息
	 * @return 结果
	 */
	@Override
	public ResponseEntity<StreamingResponseBody> downloadByPackage(FilePackageParam param) {
		// Unlike the other package download, the parameters go in a POST body instead of an
		// applyId in the query.
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/package/download";
		// Built now but run only when the lambda executes; it writes param as the request body
		// through the template's converters.
		RequestCallback requestCallback = this.restTemplate.httpEntityCallback(param);
		// The name falls back to the timestamp when blank, gets ".zip", and is URL-encoded with
		// '+' turned into %20, e.g. "my pack" becomes "my%20pack.zip".
		ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
			.filename(URLEncoder.encode(
					CharSequenceUtil.blankToDefault(param.getPackageName(), this.formatterLong.format(LocalDateTime.now())) + ".zip",
					StandardCharsets.UTF_8).replace("+", "%20"))
			.build();
		// Runs only when the response is written, so the remote request is made at that point.
		StreamingResponseBody responseBody = (outputStream) -> {
			ResponseExtractor<Boolean> responseExtractor = (clientHttpResponse) -> {
				// On a non-2xx reply nothing is copied and false is returned; the 200 status and
				// headers have already been set.
				if (clientHttpResponse.getStatusCode().is2xxSuccessful()) {
					StreamUtils.copy(clientHttpResponse.getBody(), outputStream);
					return true;
				}
				return false;
			};
			// The extractor copies the remote body into the client stream while the connection is
			// still open, so no full copy is held in memory.
			Boolean result = this.restTemplate.execute(url, HttpMethod.POST, requestCallback, responseExtractor);
			// Only this log line records whether the copy took place.
			log.info("下载结果：{}，{}", url, result);
		};
		return ResponseEntity.ok()
			.contentType(new MediaType("application", "zip"))
			.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
			.body(responseBody);
	}

	/**
	 * 打包下载申请
	 *
	 * @param param 打包下载参数
	 * @return 申请ID
	 */
	@Override
	public ApiResult<Long> applyPackage(FilePackageParam param) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/package/apply";
		try {
			// Sent as JSON; the Long returned is the id that packageResult and downloadPackage
			// take.
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.POST,
					new HttpEntity<>(param, null), String.class);
			return this.convertResult(result, new TypeReference<ApiResult<Long>>() {
			}, url, "打包下载文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("打包下载文件异常：{}", url, e);
			return ApiResult.fail("打包下载文件失败：" + e.getMessage());
		}
	}

	/**
	 * 获取打包下载结果
	 *
	 * @param applyId 申请ID
	 * @return 结果
	 */
	@Override
	public ApiResult<PackageResultVO> packageResult(Long applyId) {
		// applyId is concatenated as text, so null gives the literal "applyId=null".
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/package/result?applyId=" + applyId;
		try {
			ResponseEntity<String> result = this.restTemplate.exchange(url, HttpMethod.GET, null, String.class);
			return this.convertResult(result, new TypeReference<ApiResult<PackageResultVO>>() {
			}, url, "打包下载文件失败，请确认文件服务配置正常");
		}
		catch (Exception e) {
			log.error("打包下载文件异常：{}", url, e);
			return ApiResult.fail("打包下载文件失败：" + e.getMessage());
		}
	}

	/**
	 * 通过申请下载文件
	 *
	 * @param applyId 申请id
	 * @param packageName 压缩包名称
	 * @return 文件流
	 */
	@Override
	public ResponseEntity<StreamingResponseBody> downloadPackage(Long applyId, String packageName) {
		String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/package/apply/download?applyId=" + applyId;
		ContentDisposition contentDisposition = ContentDisposition.builder("attachment")
			.filename(URLEncoder.encode(
					CharSequenceUtil.blankToDefault(packageName, this.formatterLong.format(LocalDateTime.now())) + ".zip",
					StandardCharsets.UTF_8).replace("+", "%20"))
			.build();
		// Same lazy copy as downloadByPackage, but a GET with no request body and no retries.
		StreamingResponseBody responseBody = (outputStream) -> {
			ResponseExtractor<Boolean> responseExtractor = (clientHttpResponse) -> {
				if (clientHttpResponse.getStatusCode().is2xxSuccessful()) {
					StreamUtils.copy(clientHttpResponse.getBody(), outputStream);
					return true;
				}
				return false;
			};
			// A null callback sends the GET without changing the request headers or body.
			Boolean result = this.restTemplate.execute(url, HttpMethod.GET, null, responseExtractor);
			log.info("打包下载结果：{}，{}", url, result);
		};
		return ResponseEntity.ok()
			.contentType(new MediaType("application", "zip"))
			.header(HttpHeaders.CONTENT_DISPOSITION, contentDisposition.toString())
			.body(responseBody);
	}

	/**
	 * Shared by the JSON calls; a parse error is thrown out to the caller's catch block, which
	 * makes it a failed result.
	 */
	private <T> T convertResult(ResponseEntity<String> resp, TypeReference<T> resultTypeRef, String url, String failMsg)
			throws JsonProcessingException {
		// Both a 2xx status and a non-null body are needed before parsing; anything else is logged
		// with its status and body.
		if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() != null) {
			return this.objectMapper.readValue(resp.getBody(), resultTypeRef);
		}
		log.error("文件服务异常：{}， {}, {}", url, resp.getStatusCodeValue(), resp.getBody());
		// The cast is unchecked; it holds because every caller passes a TypeReference of some
		// ApiResult type.
		return (T) ApiResult.fail(failMsg);
	}

	/**
	 * Called from the downloadStreaming lambda; on success the file bytes end up in outputStream,
	 * and after three failed attempts it returns having written nothing.
	 */
	private void writeStream(String fileCode, String childFlag, OutputStream outputStream) {
		final String url = this.serviceUrl + "/coordinator/el-fsm-service/api/fsm/download/{fileCode}?childFlag="
				+ ObjectUtil.defaultIfNull(childFlag, "");
		// Accepts octet-stream first and any type after it, so the server can answer with whatever
		// type the file has.
		RequestCallback requestCallback = (request) -> {
			request.getHeaders()
				.setAccept(List.of(MediaType.APPLICATION_OCTET_STREAM, MediaType.ALL));
		};
		// Set once a 2xx body starts to be copied: its bytes may be in the stream by then.
		AtomicBoolean copying = new AtomicBoolean();
		ResponseExtractor<Boolean> responseExtractor = (clientHttpResponse) -> {
			if (clientHttpResponse.getStatusCode().is2xxSuccessful()) {
				copying.set(true);
				StreamUtils.copy(clientHttpResponse.getBody(), outputStream);
				return true;
			}
			return false;
		};
		Boolean result = false;
		// Up to 3 attempts, with pauses of 2 s and 3 s. It stops as soon as the extractor reports
		// a copied 2xx body. A copy that breaks midway is thrown on, not tried again, as a new
		// attempt would write the file again after the bytes already sent.
		for (int times = 1; true; times++) {
			try {
				// fileCode fills the {fileCode} placeholder; childFlag is already in the query
				// text.
				result = this.restTemplate.execute(url, HttpMethod.GET, requestCallback, responseExtractor, fileCode);
			}
			catch (Exception e) {
				log.error("下载文件失败:", e);
				if (copying.get()) {
					throw e;
				}
			}
			// result keeps false after an attempt that threw before copying, so such attempts
			// count toward the three.
			if (BooleanUtil.isTrue(result) || times >= 3) {
				return;
			}
			try {
				// Pauses 2 s after the first attempt and 3 s after the second; an interrupt only
				// shortens the pause.
				TimeUnit.SECONDS.sleep(times + 1);
			}
			catch (InterruptedException e) {
				// ignore
			}

		}
	}

}
