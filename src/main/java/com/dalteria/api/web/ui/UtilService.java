package com.dalteria.api.web.ui;

import jakarta.ws.rs.Path;

/** Helpers of the admin UI forms. */
@Path("/v1/util")
public class UtilService {
}
