package com.dalteria.api.web.ui.admin;

import com.dalteria.api.restjson.collection.CommonResponse;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/** Admin UI of the logs: the log level and the log files, which it lists and hands out. */
@Path("/v1/admin/logging")
public class LoggingAdminUIService {

	@GET
	@Path("/level")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response getLevel() {
		return Response.ok(Map.of("level", LogManager.level.name())).build();
	}

	@PUT
	@Path("/level/{level}")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN" })
	public Response setLevel(@PathParam("level") String name) {
		Level level = Level.getLevel(name.toUpperCase());
		if (level == null) {
			return Response.ok(new CommonResponse(400, "Unknown log level " + name, false)).build();
		}
		Configurator.setRootLevel(level);
		LogManager.level = level;
		return Response.ok(new CommonResponse(200, "Log level set to " + level.name(), true)).build();
	}

	@GET
	@Path("/files")
	@Produces(MediaType.APPLICATION_JSON)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response listFiles() {
		File[] files = directory().listFiles(File::isFile);
		List<Map<String, Object>> list = new ArrayList<>();
		if (files != null) {
			Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
			for (File file : files) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("name", file.getName());
				entry.put("size", file.length());
				entry.put("lastModified", file.lastModified());
				list.add(entry);
			}
		}
		return Response.ok(list).build();
	}

	/** The log file of the name; only files directly in the log directory are handed out. */
	@GET
	@Path("/download/{name}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@RolesAllowed({ "SUPER_ADMIN", "ADMIN" })
	public Response download(@PathParam("name") String name) {
		File file = logFile(directory(), name);
		if (file == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(file).header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"").build();
	}

	/** The existing file of the name directly in the directory, or null (names with paths are refused). */
	static File logFile(File directory, String name) {
		if (name == null || name.isBlank() || name.contains("/") || name.contains("\\") || name.equals("..")) {
			return null;
		}
		File file = new File(directory, name);
		return file.isFile() && directory.equals(file.getParentFile()) ? file : null;
	}

	private static File directory() {
		String path = LogManager.logDirectory != null ? LogManager.logDirectory
				: CollectionManager.getInstance().getDalteRiaConfig().getLogDirectory();
		return new File(path).getAbsoluteFile();
	}
}
