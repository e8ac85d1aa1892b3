/*
 * Answers the UCP fulfillment-methods request from the UCPConfig singleton. It also keeps one
 * static logger array for the UCP services.
 */
package com.dalteria.api.ucp;

import com.dalteria.index.SBLogger;
import com.dalteria.ucp.UCPConfig;
import com.dalteria.ucp.models.UCPResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** UCP endpoint listing the fulfillment (delivery) methods the merchant offers. */
@Path("/ucp/v1/fulfillment")
public class UCPFulfillmentServices {

	/** Loggers shared by the UCP services; null while none are set. */
	private static SBLogger[] loggers;

	/**
	 * The field is static and unsynchronized. The setter replaces the whole array, and the getter
	 * returns that same array, not a copy.
	 */
	public static SBLogger[] getLoggers() {
		return loggers;
	}

	public static void setLoggers(SBLogger[] value) {
		loggers = value;
	}

	@GET
	@Path("/methods")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFulfillmentMethods() {
		UCPConfig config = UCPConfig.getInstance();
		// The UCP switch and the checkout switch must both be on. If either is off, the answer is
		// 503 with a checkout_disabled error instead of the methods.
		if (!config.isEnabled() || !config.isCheckoutEnabled()) {
			return Response.status(Response.Status.SERVICE_UNAVAILABLE)
					.entity(UCPResponse.error("checkout_disabled", "Checkout is not enabled")).build();
		}
		return Response.ok(UCPResponse.success(config.getFulfillmentMethods())).build();
	}
}
