/*
 * Tests MsbResourcePatchConfig's patch applier and patch calculator on a bean with string, Long,
 * enum, BigDecimal, list, map and nested object fields. Patches are written as JSON and read into
 * PatchElement by Jackson. The applier runs the operations in order, so each path refers to the
 * state left by the operations before it. Patches from the calculator can be fed straight back to
 * the applier.
 */
package com.mellano.msbase.resource.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellano.msbase.resource.patch.config.MsbResourcePatchConfig;
import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IPatchCalculator;
import com.mellano.msbase.resource.patch.interfaces.IPatchResource;
import com.mellano.msbase.resource.patch.model.PatchElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(MsbResourcePatchConfig.class)
class PatchTest {

	public enum Level { LOW, HIGH }

	public static class Part {
		private String name;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/**
	 * The collections start empty and mutable, so add and remove change them in place.
	 */
	public static class Item {
		private String name;
		private Long count;
		private Level level;
		private BigDecimal price;
		private List<String> tags = new ArrayList<>();
		private Map<String, Object> attrs = new LinkedHashMap<>();
		private List<Part> parts = new ArrayList<>();
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public Long getCount() { return count; }
		public void setCount(Long count) { this.count = count; }
		public Level getLevel() { return level; }
		public void setLevel(Level level) { this.level = level; }
		public BigDecimal getPrice() { return price; }
		public void setPrice(BigDecimal price) { this.price = price; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
		public Map<String, Object> getAttrs() { return attrs; }
		public void setAttrs(Map<String, Object> attrs) { this.attrs = attrs; }
		public List<Part> getParts() { return parts; }
		public void setParts(List<Part> parts) { this.parts = parts; }
	}

	@Autowired
	IPatchResource dataPatchUtility;
	@Autowired
	IPatchCalculator patchCalculator;

	/**
	 * Single quotes become double quotes so that the JSON fits in Java strings; a value with an
	 * apostrophe would be corrupted.
	 */
	private static List<PatchElement> patch(String json) throws Exception {
		return new ObjectMapper().readValue(json.replace('\'', '"'), new TypeReference<List<PatchElement>>() { });
	}

	@Test
	void applyPatchOnFieldsListsAndMaps() throws Exception {
		Item item = new Item();
		item.getTags().addAll(List.of("a", "b"));
		item.getAttrs().put("k1", "v1");
		item.getAttrs().put("k2", "v2");
		// Tags start as [a, b]: "-" appends vip, giving [a, b, vip], then index 0 becomes z,
		// giving [z, b, vip], and removing index 1 leaves [z, vip].
		dataPatchUtility.patchData(item, patch("[{'op':'replace','path':'/name','value':'Bob'},"
				+ "{'op':'replace','path':'/count','value':3},{'op':'replace','path':'/level','value':'HIGH'},"
				+ "{'op':'add','path':'/tags/-','value':'vip'},{'op':'replace','path':'/tags/0','value':'z'},"
				+ "{'op':'remove','path':'/tags/1'},{'op':'add','path':'/attrs/k3','value':7},"
				+ "{'op':'replace','path':'/attrs/k1','value':'w'},{'op':'remove','path':'/attrs/k2'}]"));
		assertEquals("Bob", item.getName());
		// The JSON number 3 arrives as an Integer and is converted to the Long field.
		assertEquals(3L, item.getCount());
		assertEquals(Level.HIGH, item.getLevel());
		assertEquals(List.of("z", "vip"), item.getTags());
		// The map holds Object, so 7 stays an Integer and is not converted.
		assertEquals(Map.of("k1", "w", "k3", 7), item.getAttrs());

		ResourcePatchException e = assertThrows(ResourcePatchException.class,
				() -> dataPatchUtility.patchData(item, patch("[{'op':'move','path':'/name'}]")));
		// An unknown operation is refused, and the message ends with the operation's name.
		assertTrue(e.getMessage().endsWith("Unknown patch operation: move"), e.getMessage());
	}

	@Test
	void replaceOfAListOfObjectsConvertsItsElements() throws Exception {
		Item item = new Item();
		// The JSON array arrives as a list of maps, and each map becomes a Part.
		dataPatchUtility.patchData(item, patch("[{'op':'replace','path':'/parts','value':[{'name':'seg'}]}]"));
		assertEquals("seg", item.getParts().get(0).getName());
	}

	@Test
	void diffOfEnumAndBigDecimalFieldsReplacesThem() throws Exception {
		Item original = new Item();
		original.setLevel(Level.LOW);
		original.setPrice(new BigDecimal("1.50"));
		original.getTags().addAll(List.of("a", "b"));
		Item modified = new Item();
		modified.setLevel(Level.HIGH);
		modified.setPrice(new BigDecimal("2.25"));
		modified.getTags().add("a");

		// Only the fields that differ appear: the enum and the BigDecimal are replaced whole, "b"
		// at index 1 is removed, and the unchanged name, map and parts give no entries.
		List<PatchElement> diff = patchCalculator.calculatePatch(original, modified);
		assertEquals("[PatchElement(op=replace, path=/level, value=HIGH), "
				+ "PatchElement(op=replace, path=/price, value=2.25), PatchElement(op=remove, path=/tags/1, value=null)]",
				diff.toString());
		// Applying the diff to the original brings it to the modified state.
		dataPatchUtility.patchData(original, diff);
		assertEquals(Level.HIGH, original.getLevel());
		assertEquals(new BigDecimal("2.25"), original.getPrice());
		assertEquals(List.of("a"), original.getTags());
		// For two sets, the diff uses the position of an element as its path: "b" is at position 1
		// and is removed.
		assertEquals("[PatchElement(op=remove, path=/1, value=null)]", patchCalculator
				.calculatePatch(new LinkedHashSet<>(List.of("a", "b")), new LinkedHashSet<>(List.of("a"))).toString());
	}
}
