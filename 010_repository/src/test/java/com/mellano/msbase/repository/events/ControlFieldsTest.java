/*
 * Checks the control-field services wired by ControlFieldsConfig. Initializing a new DTO stamps
 * the creator, creation time and model version. Updating copies the creation data from the old DTO
 * into the new one and stamps the modifier and a new modification time. Fields is a plain
 * in-memory IControlFieldsDTO, so the test sees exactly what the services set.
 */
package com.mellano.msbase.repository.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mellano.msbase.repository.config.ControlFieldsConfig;
import com.mellano.msbase.repository.dto.IControlFieldsDTO;
import com.mellano.msbase.repository.events.interfaces.IInitializeControlFields;
import com.mellano.msbase.repository.events.interfaces.IUpdateControlFields;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(ControlFieldsConfig.class)
class ControlFieldsTest {

	/**
	 * The getters and setters hold no logic, so every value read back was written by a service.
	 */
	static class Fields implements IControlFieldsDTO {
		String modelVersion, createdBy, lastModifiedBy;
		Date createdOn, lastModifiedOn;
		public String getModelVersion() { return modelVersion; }
		public String getCreatedBy() { return createdBy; }
		public Date getCreatedOn() { return createdOn; }
		public String getLastModifiedBy() { return lastModifiedBy; }
		public Date getLastModifiedOn() { return lastModifiedOn; }
		public void setModelVersion(String v) { modelVersion = v; }
		public void setCreatedBy(String v) { createdBy = v; }
		public void setCreatedOn(Date v) { createdOn = v; }
		public void setLastModifiedBy(String v) { lastModifiedBy = v; }
		public void setLastModifiedOn(Date v) { lastModifiedOn = v; }
	}

	@Autowired
	IInitializeControlFields initializeControlFields;
	@Autowired
	IUpdateControlFields updateControlFields;

	@Test
	void createThenUpdateKeepsCreationAndStampsModification() throws Exception {
		Fields old = new Fields();
		initializeControlFields.initializeControlFields(old, "ann", "1");
		assertEquals("ann", old.getCreatedBy());
		// assertSame checks that initialization stores one Date object in both fields, not two
		// equal ones.
		assertSame(old.getCreatedOn(), old.getLastModifiedOn());

		// The pause keeps the update's timestamp from matching the creation time. Date counts in
		// milliseconds, so without it the assertNotEquals below could fail.
		Thread.sleep(5);
		Fields updated = new Fields();
		// the interface order: the new DTO first, then the old one
		updateControlFields.updateControlFields(updated, old, "bob", null);
		assertEquals("ann", updated.getCreatedBy());
		assertEquals(old.getCreatedOn(), updated.getCreatedOn());
		assertEquals("bob", updated.getLastModifiedBy());
		assertNotEquals(old.getLastModifiedOn(), updated.getLastModifiedOn());
		assertEquals("1", updated.getModelVersion());
		// the old DTO is left as it was
		assertEquals("ann", old.getLastModifiedBy());
	}
}
