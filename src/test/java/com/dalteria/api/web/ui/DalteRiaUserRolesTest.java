package com.dalteria.api.web.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class DalteRiaUserRolesTest {

	@Test
	void roleNamesOfTokensAndUsers() {
		assertEquals(DalteRiaUserRoles.CONTENT_MANAGER, DalteRiaUserRoles.fromString(" content_manager "));
		assertEquals(DalteRiaUserRoles.SUPER_ADMIN, DalteRiaUserRoles.fromString("SUPER_ADMIN"));
		assertNull(DalteRiaUserRoles.fromString("guest"));
		assertNull(DalteRiaUserRoles.fromString(null));
	}
}
