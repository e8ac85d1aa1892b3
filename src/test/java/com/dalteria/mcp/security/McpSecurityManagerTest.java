package com.dalteria.mcp.security;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class McpSecurityManagerTest {

	@Test
	void callWithoutSecurityContextIsDenied() {
		McpSecurityManager.AuthorizationResult result = McpSecurityManager.getInstance().authorize(null, "search");
		assertFalse(result.isAllowed());
		assertEquals(McpRolePermissions.Permission.DENIED, result.getPermission());
		assertNotNull(result.getReason());
	}
}
