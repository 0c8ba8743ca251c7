/*
 * Checks FsmApiRequest against a MockRestServiceServer bound to the same RestTemplate, so each
 * request's URL, method, headers and body are matched and answered in memory with no network. A
 * test queues the expected requests with their responses, calls the client, then asserts on the
 * mapped ApiResult or HttpEntity. Expectations are matched in the order queued and, unless an
 * ExpectedCount says otherwise, once each. After every test, verify fails it when a queued request
 * was never made.
 */
package com.el.coordinator.file.api;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.parameter.CreatFileUploadInfoParam;
import com.el.coordinator.file.parameter.FilePackageParam;
import com.el.coordinator.file.parameter.FileUploadInfoQueryParam;
import com.el.coordinator.file.parameter.StartFileUploadParam;
import com.el.coordinator.file.vo.FileChunkSaveVO;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.client.ResponseActions;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

class FsmApiRequestTest {

	/**
	 * Every expected URL starts here: the host handed to the constructor followed by
	 * /coordinator/el-fsm-service/api/fsm, so the client must add that prefix itself.
	 */
	private static final String API = "http://fsm.test/coordinator/el-fsm-service/api/fsm";

	private final RestTemplate restTemplate = new RestTemplate();

	/**
	 * Binding swaps in the mock's request factory, so every call the client makes through this
	 * RestTemplate reaches the mock server.
	 */
	private final MockRestServiceServer server = MockRestServiceServer.bindTo(this.restTemplate).build();

	/**
	 * JUnit builds a new instance for each test, so each test gets a fresh client and a server
	 * with no leftover expectations.
	 */
	private final FsmApiRequest api = new FsmApiRequest("http://fsm.test", this.restTemplate, new ObjectMapper());

	@AfterEach
	void verify() {
		// Fails the test if any queued request was made fewer times than its ExpectedCount
		// requires.
		this.server.verify();
	}

	private ResponseActions expect(HttpMethod method, String path) {
		// requestTo compares the whole URL, query string included, so a missing or extra parameter
		// fails the match.
		return this.server.expect(requestTo(API + path)).andExpect(method(method));
	}

	private static String ok(String data) {
		// data goes in unquoted, so callers pass JSON literals: ok("7") yields
		// {"success":true,"msg":null,"data":7}, and ok("null") yields an answer with no data.
		return "{\"success\":true,\"msg\":null,\"data\":" + data + "}";
	}

	private static byte[] written(HttpEntity<StreamingResponseBody> entity) throws IOException {
		// Runs the streaming body to completion into memory; getBody must not be null here.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.getBody().writeTo(out);
		return out.toByteArray();
	}

	private static CreatFileUploadInfoParam creat(String originalName) {
		CreatFileUploadInfoParam param = new CreatFileUploadInfoParam();
		param.setOriginalName(originalName);
		return param;
	}

	/**
	 * The request must be JSON with exactly this Content-Type and carry only the serialized param;
	 * the answer's data must map onto fileCode and fileToKen.
	 */
	@Test
	void applyFileUploadInfo() {
		expect(HttpMethod.POST, "/applyFileUploadInfo").andExpect(header("Content-Type", "application/json"))
			.andExpect(content().string("{\"originalName\":\"a.txt\"}"))
			.andRespond(withSuccess(ok("{\"fileCode\":\"F1\",\"fileToKen\":\"T1\"}"), MediaType.APPLICATION_JSON));
		var result = this.api.applyFileUploadInfo(creat("a.txt"));
		assertTrue(result.isSuccess());
		assertEquals("F1", result.getData().getFileCode());
		assertEquals("T1", result.getData().getFileToKen());
	}

	/**
	 * The multipart body must hold the form fields fileCode and fileToKen, a file part named after
	 * the file on disk, and its content; the containsString checks ignore their order.
	 */
	@Test
	void startFileUploadFile(@TempDir Path dir) throws IOException {
		Path file = Files.writeString(dir.resolve("a.txt"), "hello");
		expect(HttpMethod.POST, "/upload")
			.andExpect(content().string(allOf(containsString("name=\"fileCode\""), containsString("F1"),
					containsString("name=\"fileToKen\""), containsString("T1"), containsString("filename=\"a.txt\""),
					containsString("hello"))))
			.andRespond(withSuccess(ok("{\"fileCode\":\"F1\",\"originalName\":\"a.txt\"}"), MediaType.APPLICATION_JSON));
		StartFileUploadParam param = new StartFileUploadParam();
		param.setFileCode("F1");
		param.setFileToKen("T1");
		var result = this.api.startFileUploadFile(file.toFile(), param);
		assertEquals("a.txt", result.getData().getOriginalName());
	}

	/**
	 * Three expectations in order: applyChunk answers uploadId 7, one part is sent, then a merge
	 * call ends the upload and yields the stored file's code.
	 */
	@Test
	void chunkedUpload() {
		expect(HttpMethod.POST, "/apply/chunk").andExpect(content().string("{\"originalName\":\"big.bin\"}"))
			.andRespond(withSuccess(ok("7"), MediaType.APPLICATION_JSON));
		// The part leaves merge null, yet its body must still contain false, next to the
		// partNumber field and the part's bytes.
		expect(HttpMethod.POST, "/upload/chunk")
			.andExpect(content().string(allOf(containsString("name=\"partNumber\""), containsString("part-one"),
					containsString("false"))))
			.andRespond(withSuccess(ok("null"), MediaType.APPLICATION_JSON));
		// The merge call passes no resource and no part number, so its body must hold true but
		// neither a partNumber field nor a file part.
		expect(HttpMethod.POST, "/upload/chunk")
			.andExpect(content().string(allOf(containsString("true"), not(containsString("partNumber")),
					not(containsString("name=\"file\"")))))
			.andRespond(withSuccess(ok("{\"fileCode\":\"F9\",\"originalName\":\"big.bin\"}"), MediaType.APPLICATION_JSON));
		Long uploadId = this.api.applyChunk(creat("big.bin")).getData();
		assertEquals(7L, uploadId);
		FileChunkSaveVO part = new FileChunkSaveVO();
		part.setUploadId(uploadId);
		part.setPartNumber(1);
		// ByteArrayResource gives no filename of its own, so one is set here for the multipart
		// file part.
		Resource bytes = new ByteArrayResource("part-one".getBytes()) {
			@Override
			public String getFilename() {
				return "part1";
			}
		};
		assertTrue(this.api.uploadChunk(bytes, part).isSuccess());
		FileChunkSaveVO merge = new FileChunkSaveVO();
		merge.setUploadId(uploadId);
		merge.setMerge(true);
		// Merging passes a null resource; the answer's data is the finished file.
		assertEquals("F9", this.api.uploadChunk(null, merge).getData().getFileCode());
	}

	@Test
	void deleteFile() {
		// The code is a path segment of a PUT, and data 1 must come back as the Integer result.
		expect(HttpMethod.PUT, "/deleteFile/F1").andRespond(withSuccess(ok("1"), MediaType.APPLICATION_JSON));
		assertEquals(1, this.api.deleteFile("F1").getData());
	}

	@Test
	void search() {
		// The body must be exactly the two paging fields; total 2 with a single record checks that
		// total is read from the answer, not counted from records.
		expect(HttpMethod.POST, "/search").andExpect(content().string("{\"current\":2,\"size\":1}"))
			.andRespond(withSuccess(ok("{\"total\":2,\"records\":[{\"fileCode\":\"F2\",\"originalName\":\"b.txt\"}]}"),
					MediaType.APPLICATION_JSON));
		FileUploadInfoQueryParam param = new FileUploadInfoQueryParam();
		param.setCurrent(2);
		param.setSize(1);
		var page = this.api.search(param).getData();
		assertEquals(2, page.getTotal());
		assertEquals("b.txt", page.getRecords().get(0).getOriginalName());
	}

	@Test
	void findFileCodeOne() {
		// The code is a path segment of a GET, and the answer's data maps onto FileUploadInfoVO.
		expect(HttpMethod.GET, "/getFileUploadInfoByFileCode/F1")
			.andRespond(withSuccess(ok("{\"fileCode\":\"F1\",\"originalName\":\"a.txt\"}"), MediaType.APPLICATION_JSON));
		assertEquals("a.txt", this.api.findFileCodeOne("F1").getData().getOriginalName());
	}

	@Test
	void exsits() {
		// The single-code overload is a GET with the code in the path, while the list overload is
		// a POST with a JSON array; the calls below keep the queued order.
		expect(HttpMethod.GET, "/exists/F1").andRespond(withSuccess(ok("true"), MediaType.APPLICATION_JSON));
		expect(HttpMethod.POST, "/exists").andExpect(content().string("[\"F1\",\"F2\"]"))
			.andRespond(withSuccess(ok("false"), MediaType.APPLICATION_JSON));
		assertTrue(this.api.exsits("F1").getData());
		assertFalse(this.api.exsits(List.of("F1", "F2")).getData());
	}

	@Test
	void download() throws IOException {
		// A null childFlag must still be sent, as an empty childFlag= parameter, and the
		// response's Content-Type must be kept in the returned headers.
		expect(HttpMethod.GET, "/download/F1?childFlag=").andRespond(withSuccess("hello", MediaType.TEXT_PLAIN));
		HttpEntity<Resource> entity = this.api.download("F1", null);
		assertEquals(MediaType.TEXT_PLAIN, entity.getHeaders().getContentType());
		assertArrayEquals("hello".getBytes(), entity.getBody().getContentAsByteArray());
	}

	@Test
	void downloadStreaming() throws IOException {
		// The client must first fetch the file's details for its name, then download with the
		// given childFlag and exactly this Accept header.
		expect(HttpMethod.GET, "/getFileUploadInfoByFileCode/F1")
			.andRespond(withSuccess(ok("{\"fileCode\":\"F1\",\"originalName\":\"my report.txt\"}"), MediaType.APPLICATION_JSON));
		expect(HttpMethod.GET, "/download/F1?childFlag=c")
			.andExpect(header(HttpHeaders.ACCEPT, "application/octet-stream, */*"))
			.andRespond(withSuccess("hello", MediaType.TEXT_PLAIN));
		var entity = this.api.downloadStreaming("F1", "c");
		// The name goes into Content-Disposition percent-encoded, so the space of "my report.txt"
		// becomes %20.
		assertEquals("attachment; filename=\"my%20report.txt\"",
				entity.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
		assertArrayEquals("hello".getBytes(), written(entity));
	}

	/**
	 * manyTimes would let the client request the download again, yet the output must be exactly
	 * the three bytes read before the failure, and writeTo must surface that failure as
	 * ResourceAccessException.
	 */
	@Test
	void downloadStreamingFetchesNoBodyAgainOnceItBreaksMidway() {
		expect(HttpMethod.GET, "/getFileUploadInfoByFileCode/F2")
			.andRespond(withSuccess(ok("{\"fileCode\":\"F2\",\"originalName\":\"b.txt\"}"), MediaType.APPLICATION_JSON));
		this.server.expect(ExpectedCount.manyTimes(), requestTo(API + "/download/F2?childFlag="))
			.andRespond((request) -> new MockClientHttpResponse(new InputStream() {
				// read yields 'x' while left counts down 3, 2, 1 to 0, so the fourth read throws.
				private int left = 3;

				@Override
				public int read() throws IOException {
					if (this.left-- <= 0) {
						throw new IOException("connection reset");
					}
					return 'x';
				}
			}, HttpStatus.OK));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Getting the body must not throw; the broken stream shows only once writeTo runs.
		StreamingResponseBody broken = this.api.downloadStreaming("F2", null).getBody();
		assertThrows(ResourceAccessException.class, () -> broken.writeTo(out));
		assertArrayEquals("xxx".getBytes(), out.toByteArray());
	}

	@Test
	void downloadByPackage() throws IOException {
		// The request body must be exactly the serialized param, with the space in packageName
		// kept as is.
		expect(HttpMethod.POST, "/package/download")
			.andExpect(content().string("{\"fileCodes\":[\"F1\",\"F2\"],\"packageName\":\"q3 files\"}"))
			.andRespond(withSuccess("zip-bytes", MediaType.APPLICATION_OCTET_STREAM));
		FilePackageParam param = new FilePackageParam();
		param.setFileCodes(List.of("F1", "F2"));
		param.setPackageName("q3 files");
		var entity = this.api.downloadByPackage(param);
		// The archive name is packageName plus .zip, percent-encoded, so "q3 files" becomes
		// q3%20files.zip.
		assertEquals("attachment; filename=\"q3%20files.zip\"",
				entity.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
		assertArrayEquals("zip-bytes".getBytes(), written(entity));
	}

	@Test
	void packageByApplication() throws IOException {
		// packageName is left unset and must go out as an explicit null.
		expect(HttpMethod.POST, "/package/apply").andExpect(content().string("{\"fileCodes\":[\"F1\"],\"packageName\":null}"))
			.andRespond(withSuccess(ok("5"), MediaType.APPLICATION_JSON));
		// applyId 5 from the apply answer must come back as a query parameter on both later calls.
		expect(HttpMethod.GET, "/package/result?applyId=5")
			.andRespond(withSuccess(ok("{\"finish\":true}"), MediaType.APPLICATION_JSON));
		expect(HttpMethod.GET, "/package/apply/download?applyId=5")
			.andRespond(withSuccess("zip-bytes", MediaType.APPLICATION_OCTET_STREAM));
		FilePackageParam param = new FilePackageParam();
		param.setFileCodes(List.of("F1"));
		Long applyId = this.api.applyPackage(param).getData();
		assertTrue(this.api.packageResult(applyId).getData().getFinish());
		// None of the three requests carries the name, so the disposition's q3%20files.zip can
		// only come from this argument.
		var entity = this.api.downloadPackage(applyId, "q3 files");
		assertEquals("attachment; filename=\"q3%20files.zip\"",
				entity.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION));
		assertArrayEquals("zip-bytes".getBytes(), written(entity));
	}

	@Test
	void failuresAnswerFailWithTheMethodsMessage() {
		// A 500 on delete and a 2xx with no body on search; both calls must return ApiResult
		// values rather than throw.
		expect(HttpMethod.PUT, "/deleteFile/F1").andRespond(withServerError());
		expect(HttpMethod.POST, "/search").andRespond(withSuccess());
		ApiResult<Integer> thrown = this.api.deleteFile("F1");
		assertFalse(thrown.isSuccess());
		// The message must start with the delete method's own prefix; the third argument prints
		// the actual message when it does not.
		assertTrue(thrown.getMsg().startsWith("删除文件失败："), thrown.getMsg());
		// A 2xx answer with no body is not parsed.
		assertEquals("查询文件失败，请确认文件服务配置正常", this.api.search(new FileUploadInfoQueryParam()).getMsg());
	}

	@Test
	void downloadRetriesThenAnswers404ForAnEmptyBodyAnd400WhenEveryCallFails() {
		// times(3) together with verify means the client must try exactly three times for each
		// code: F1 always answers 200 with no body, F2 always answers 500.
		this.server.expect(ExpectedCount.times(3), requestTo(API + "/download/F1?childFlag=")).andRespond(withSuccess());
		this.server.expect(ExpectedCount.times(3), requestTo(API + "/download/F2?childFlag=")).andRespond(withServerError());
		// The cast is needed because download is declared to return HttpEntity; the calls must
		// come back as ResponseEntity with these statuses.
		assertEquals(404, ((ResponseEntity<Resource>) this.api.download("F1", null)).getStatusCode().value());
		assertEquals(400, ((ResponseEntity<Resource>) this.api.download("F2", null)).getStatusCode().value());
	}

	@Test
	void downloadStreamingOfAnUnknownFileAnswers404() {
		// Five lookups that answer null data must end in 404; no download is queued, so any
		// download request would fail the test.
		this.server.expect(ExpectedCount.times(5), requestTo(API + "/getFileUploadInfoByFileCode/F0"))
			.andRespond(withSuccess(ok("null"), MediaType.APPLICATION_JSON));
		assertEquals(404, ((ResponseEntity<StreamingResponseBody>) this.api.downloadStreaming("F0", null)).getStatusCode()
			.value());
	}

}
