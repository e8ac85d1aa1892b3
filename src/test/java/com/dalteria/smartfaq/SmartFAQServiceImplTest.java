package com.dalteria.smartfaq;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalteria.smartfaq.dto.SmartFAQActionDTO;
import com.dalteria.smartfaq.dto.SmartFaqDto;

import org.junit.jupiter.api.Test;

class SmartFAQServiceImplTest {

	@Test
	void invalidInputIsRefusedBeforeTheIndexIsTouched() throws Exception {
		SmartFAQServiceImpl service = new SmartFAQServiceImpl();
		SmartFAQActionDTO action = new SmartFAQActionDTO();
		action.setUid("u1");
		action.setAction("share");
		assertFalse(service.updateAction(action));
		SmartFaqDto faq = new SmartFaqDto();
		faq.setQuestion("What is it?");
		faq.setAnswer(" ");
		assertFalse(service.processSmartFAQ(faq));
	}
}
