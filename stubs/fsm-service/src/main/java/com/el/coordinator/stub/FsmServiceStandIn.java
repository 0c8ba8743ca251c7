/*
 * Keeps files in memory in concurrent maps, taking file codes, chunk upload ids, package ids and
 * store order from one shared counter. An upload succeeds only with the token that
 * applyFileUploadInfo gave for that code, and the token is removed on use, so it works once.
 * Chunks are kept in a TreeMap by part number, or by arrival count when no number is sent, and are
 * joined in key order when merge is true, then stored under a new code. Zip packages skip codes
 * that are not stored.
 */
package com.el.coordinator.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * A stand-in for the remote file service, keeping files in memory. It answers the paths that the
 * library calls, each wrapped as {"success":…,"msg":…,"data":…}; it is not the real service.
 */
@SpringBootApplication
@RestController
@RequestMapping("/coordinator/el-fsm-service/api/fsm")
public class FsmServiceStandIn {

	record Result(boolean success, String msg, Object data) {
	}

	record Stored(long order, String fileCode, String originalName, String contentType, byte[] bytes) {
	}

	record Page(int current, int size) {
	}

	record Package(List<String> fileCodes, String packageName) {
	}

	private final AtomicLong ids = new AtomicLong();

	/** The token handed out for each file code, until it is used. */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	/** Stored files by code. */
	private final Map<String, Stored> files = new ConcurrentHashMap<>();

	private final Map<Long, String> chunkNames = new ConcurrentHashMap<>();

	private final Map<Long, Map<Integer, byte[]>> chunks = new ConcurrentHashMap<>();

	private final Map<Long, byte[]> packages = new ConcurrentHashMap<>();

	public static void main(String[] args) {
		SpringApplication.run(FsmServiceStandIn.class, args);
	}

	private static Result ok(Object data) {
		return new Result(true, null, data);
	}

	private static Result fail(String msg) {
		return new Result(false, msg, null);
	}

	private static Map<String, String> info(Stored file) {
		return Map.of("fileCode", file.fileCode(), "originalName", file.originalName());
	}

	private Stored store(String fileCode, String originalName, String contentType, byte[] bytes) {
		Stored file = new Stored(this.ids.incrementAndGet(), fileCode, originalName, contentType, bytes);
		this.files.put(fileCode, file);
		return file;
	}

	private String newCode() {
		return "F" + this.ids.incrementAndGet();
	}

	@PostMapping("/applyFileUploadInfo")
	public Result applyFileUploadInfo() {
		String fileCode = newCode();
		String fileToKen = UUID.randomUUID().toString();
		this.tokens.put(fileCode, fileToKen);
		return ok(Map.of("fileCode", fileCode, "fileToKen", fileToKen));
	}

	@PostMapping("/upload")
	public Result upload(@RequestParam String fileCode, @RequestParam String fileToKen,
			@RequestParam MultipartFile file) throws IOException {
		if (!this.tokens.remove(fileCode, fileToKen)) {
			return fail("fileToKen is not the one handed out for " + fileCode);
		}
		return ok(info(store(fileCode, file.getOriginalFilename(), file.getContentType(), file.getBytes())));
	}

	@PostMapping("/apply/chunk")
	public Result applyChunk(@RequestBody Map<String, String> param) {
		long uploadId = this.ids.incrementAndGet();
		this.chunkNames.put(uploadId, Objects.requireNonNullElse(param.get("originalName"), "file"));
		this.chunks.put(uploadId, new TreeMap<>());
		return ok(uploadId);
	}

	@PostMapping("/upload/chunk")
	public Result uploadChunk(@RequestParam Long uploadId, @RequestParam boolean merge,
			@RequestParam(required = false) Integer partNumber, @RequestParam(required = false) MultipartFile file)
			throws IOException {
		Map<Integer, byte[]> parts = this.chunks.get(uploadId);
		if (parts == null) {
			return fail("unknown uploadId " + uploadId);
		}
		if (file != null) {
			parts.put(partNumber == null ? parts.size() + 1 : partNumber, file.getBytes());
		}
		if (!merge) {
			return ok(null);
		}
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] part : parts.values()) {
			joined.writeBytes(part);
		}
		this.chunks.remove(uploadId);
		return ok(info(store(newCode(), this.chunkNames.remove(uploadId), MediaType.APPLICATION_OCTET_STREAM_VALUE,
				joined.toByteArray())));
	}

	@PutMapping("/deleteFile/{fileCode}")
	public Result deleteFile(@PathVariable String fileCode) {
		return ok(this.files.remove(fileCode) == null ? 0 : 1);
	}

	@PostMapping("/search")
	public Result search(@RequestBody Page page) {
		List<Map<String, String>> records = this.files.values()
			.stream()
			.sorted(Comparator.comparingLong(Stored::order))
			.skip((long) (page.current() - 1) * page.size())
			.limit(page.size())
			.map(FsmServiceStandIn::info)
			.toList();
		return ok(Map.of("total", this.files.size(), "records", records));
	}

	@GetMapping("/getFileUploadInfoByFileCode/{fileCode}")
	public Result getFileUploadInfoByFileCode(@PathVariable String fileCode) {
		Stored file = this.files.get(fileCode);
		return ok(file == null ? null : info(file));
	}

	@GetMapping("/exists/{fileCode}")
	public Result exists(@PathVariable String fileCode) {
		return ok(this.files.containsKey(fileCode));
	}

	@PostMapping("/exists")
	public Result exists(@RequestBody List<String> fileCodes) {
		return ok(this.files.keySet().containsAll(fileCodes));
	}

	/** An unknown code gets a 200 with no body. */
	@GetMapping("/download/{fileCode}")
	public ResponseEntity<byte[]> download(@PathVariable String fileCode) {
		Stored file = this.files.get(fileCode);
		if (file == null) {
			return ResponseEntity.ok().build();
		}
		return ResponseEntity.ok()
			.contentType(MediaType.parseMediaType(
					Objects.requireNonNullElse(file.contentType(), MediaType.APPLICATION_OCTET_STREAM_VALUE)))
			.body(file.bytes());
	}

	private byte[] zip(Package param) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String fileCode : param.fileCodes()) {
				Stored file = this.files.get(fileCode);
				if (file != null) {
					zip.putNextEntry(new ZipEntry(file.originalName()));
					zip.write(file.bytes());
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	@PostMapping("/package/download")
	public ResponseEntity<byte[]> packageDownload(@RequestBody Package param) throws IOException {
		return ResponseEntity.ok().contentType(new MediaType("application", "zip")).body(zip(param));
	}

	@PostMapping("/package/apply")
	public Result packageApply(@RequestBody Package param) throws IOException {
		long applyId = this.ids.incrementAndGet();
		this.packages.put(applyId, zip(param));
		return ok(applyId);
	}

	@GetMapping("/package/result")
	public Result packageResult(@RequestParam Long applyId) {
		if (!this.packages.containsKey(applyId)) {
			return fail("unknown applyId " + applyId);
		}
		return ok(Map.of("finish", true));
	}

	@GetMapping("/package/apply/download")
	public ResponseEntity<byte[]> packageApplyDownload(@RequestParam Long applyId) {
		byte[] zip = this.packages.get(applyId);
		return zip == null ? ResponseEntity.notFound().build()
				: ResponseEntity.ok().contentType(new MediaType("application", "zip")).body(zip);
	}

}
