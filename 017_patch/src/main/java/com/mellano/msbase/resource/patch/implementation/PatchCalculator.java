/*
 * Computes a list of add, replace and remove patch elements that turn one object graph into
 * another, with each element addressed by a slash-separated path such as "/address/city". The
 * public calculatePatch checks that both objects share a class and starts a recursion at an empty
 * path. The protected overload picks a strategy from the runtime types: scalar comparison,
 * index-walking list diff, key-by-key map diff, or field-by-field reflection. Each strategy calls
 * the protected overload again for nested values. Two inner iterator classes turn arrays,
 * collections, maps and plain objects into uniform, index- or key-based views for that recursion.
 */
package com.mellano.msbase.resource.patch.implementation;

import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IPatchCalculator;
import com.mellano.msbase.resource.patch.model.PatchElement;
import com.mellano.msbase.resource.patch.util.PatchUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchCalculator implements IPatchCalculator {

	/**
	 * Each nested path is built by appending one segment to the parent path, so the empty root
	 * path "" plus field "name" gives "/name".
	 */
	private static final String FORMAT_PATH = "%s/%s";

	/**
	 * Both injected collaborators are also used by the non-static inner iterator classes, which is
	 * why those classes are inner rather than static.
	 */
	@Inject
	PatchUtil patchUtil;

	@Inject
	ObjectComparator objectComparator;

	private static final Logger LOGGER = LoggerFactory.getLogger(PatchCalculator.class);

	@Override
	public List<PatchElement> calculatePatch(Object originalDataObject, Object modifiedDataObject) {
		// Both arguments must be non-null here, because getClass is called on each before any null
		// handling.
		if (!originalDataObject.getClass().equals(modifiedDataObject.getClass())) {
			throw new ResourcePatchException(
					"Can't create patch for objects of diffrent type originalDataObject.class"
							+ originalDataObject.getClass()
							+ ", modifiedDataObject.class"
							+ modifiedDataObject.getClass());
		}

		List<PatchElement> patchElements = new ArrayList<>();

		String path = "";
		// The recursion throws checked reflection exceptions, and they are rethrown wrapped in the
		// unchecked ResourcePatchException.
		try {
			patchElements.addAll(calculatePatch(path, originalDataObject, modifiedDataObject));
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			throw new ResourcePatchException(e);
		}

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(
					"Result of Calculation of patch between{}\noriginalDataObject:{}\nmodifiedDataObject:{}\npatchElements:",
					originalDataObject, modifiedDataObject, patchElements);

		return patchElements;
	}

	/**
	 * Dispatches on nullness first and then on the original's class, and returns the elements for
	 * this subtree. If the original is null, an add of the modified value results; if the modified
	 * is null, a remove results.
	 */
	protected List<PatchElement> calculatePatch(String basePath, Object originalDataObject, Object modifiedDataObject)
			throws IllegalAccessException, NoSuchFieldException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Starting comparison for basePath:{} \noriginalDataObject:{} and \nmodifiedDataObject:{}",
					basePath, originalDataObject, modifiedDataObject);

		List<PatchElement> patchElements = new ArrayList<>();
		if (originalDataObject == null) {
			subCalculate(basePath, modifiedDataObject, patchElements);
		} else if (modifiedDataObject == null) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("modifiedDataObject null, creating remove operation for originalDataObject:{}",
						originalDataObject);

			PatchElement patchElement = createRemovePatch(basePath);
			patchElements.add(patchElement);
		} else if (patchUtil.isPrimitiveOrPrimitiveWrapperOrString(originalDataObject.getClass())) {
			patchElements
					.addAll(calculatePrimitiveWrapperStringPatch(basePath, originalDataObject, modifiedDataObject));

		} else if (patchUtil.isArrayOrCollection(originalDataObject.getClass())) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("originalDataObject is array/collection:{}", originalDataObject);

			// The map branch below tests either side for Map, so a Map compared against a plain
			// object is still diffed key against field name.
			patchElements.addAll(calculateArrayOrCollectionPatch(basePath, originalDataObject, modifiedDataObject));
		} else if (Map.class.isAssignableFrom(originalDataObject.getClass())
				|| Map.class.isAssignableFrom(modifiedDataObject.getClass())) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(
						"one of originalDataObject or modifiedDataObject is Map. Comparing key and values. \noriginalDataObject:{}\nmodifiedDataObject:{}",
						originalDataObject, modifiedDataObject);

			patchElements.addAll(createPatchForMap(basePath, originalDataObject, modifiedDataObject));
		} else {
			// Only non-null, non-scalar, non-collection, non-map values reach the field-level
			// comparison.
			subCalculate(basePath, originalDataObject, modifiedDataObject, patchElements);
		}
		return patchElements;
	}

	/**
	 * Handles the absent-original case by emitting a single add that carries the whole modified
	 * value at the current path.
	 */
	private void subCalculate(String basePath, Object modifiedDataObject, List<PatchElement> patchElements) {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("originalDataObject null, creating add operation for modifiedDataObject:{}",
					modifiedDataObject);

		PatchElement patchElement = createAddPatch(basePath, modifiedDataObject);
		patchElements.add(patchElement);
	}

	/**
	 * Walks the declared fields of the modified object's class and recurses into each field whose
	 * value differs, with the field name as the next path segment.
	 */
	private void subCalculate(String basePath, Object originalDataObject, Object modifiedDataObject,
			List<PatchElement> patchElements) throws IllegalAccessException, NoSuchFieldException {
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("comparing at field level Equal objects \noriginalDataObject:{} and \nmodifiedDataObject:{}",
					originalDataObject, modifiedDataObject);

		// getDeclaredFields returns only fields declared on this class, so inherited fields are
		// not compared.
		for (Field field : modifiedDataObject.getClass().getDeclaredFields()) {
			field.setAccessible(true);

			// setAccessible is needed so that private fields can be read by reflection.
			Object originalValue = field.get(originalDataObject);
			Object newValue = field.get(modifiedDataObject);
			// Values that are the same reference are skipped with no deeper comparison, and fields
			// for which patchUtil reports no setter never produce patch elements.
			if (originalValue != newValue && patchUtil.isSetterMethodAvailable(field, modifiedDataObject.getClass())) {
				String path = String.format(FORMAT_PATH, basePath, field.getName());
				patchElements.addAll(calculatePatch(path, originalValue, newValue));
			}
		}
	}

	/**
	 * The first loop covers every key or field of the original and recurses whenever the value
	 * differs by reference. A key missing from the new side reads as null there, which recurses
	 * into a remove. The second loop then adds keys that exist only on the new side.
	 */
	protected List<PatchElement> createPatchForMap(String basePath, Object originalObjectorMap,
			Object newObjectorMap) throws IllegalAccessException, NoSuchFieldException {
		List<PatchElement> patchElements = new ArrayList<>();

		FieldsOrMapKeysIterator originalValueIterator = new FieldsOrMapKeysIterator(originalObjectorMap);
		FieldsOrMapKeysIterator newValueIterator = new FieldsOrMapKeysIterator(newObjectorMap);

		while (originalValueIterator.hasNext()) {
			String key = (String) originalValueIterator.next();
			Object originalValue = originalValueIterator.getValueOf(key);
			// getValueOf does not advance newValueIterator, so that iterator is still at its start
			// when the second loop begins.
			Object newValue = newValueIterator.getValueOf(key);

			if (originalValue != newValue) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(
							"Map comparison originalDataObject and modifiedDataObject have diffrent value for {}. Going recursive.\noriginalValue{}\nnewValue:{}",
							key, originalValue, newValue);

				// Keys are escaped because a raw "/" inside a map key would be read as a path
				// separator.
				String path = String.format(FORMAT_PATH, basePath, escapePathKey(key));
				patchElements.addAll(calculatePatch(path, originalValue, newValue));
			}
		}

		while (newValueIterator.hasNext()) {
			String key = (String) newValueIterator.next();
			Object newValue = newValueIterator.getValueOf(key);
			String path = String.format(FORMAT_PATH, basePath, escapePathKey(key));

			// Keys that the original also holds were already handled by the first loop, and null
			// new values are not added.
			if (!originalValueIterator.hasKey(key) && newValue != null) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(
							"Map comparison originalDataObject dont have key {}. Creating Add patch. \nnewValue:{}",
							key, newValue);

				PatchElement patchElement = createAddPatch(path, newValue);
				patchElements.add(patchElement);
			}
		}

		return patchElements;
	}

	/**
	 * Uses equals on the original, so for example 3 against 4 at "/count" yields one replace
	 * carrying 4, while equal values yield an empty list.
	 */
	protected List<PatchElement> calculatePrimitiveWrapperStringPatch(String path, Object originalValue,
			Object newValue) {
		List<PatchElement> patchElements = new ArrayList<>();
		if (!originalValue.equals(newValue)) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(
						"Replace operation for unequal primitive \noriginalValue:{} and \newValue:{}",
						originalValue, newValue);

			PatchElement patchElement = createReplacePatch(path, newValue);
			patchElements.add(patchElement);
		}
		return patchElements;
	}

	/**
	 * Walks both sequences together, so that applying the emitted operations in order turns the
	 * original into the new sequence.
	 */
	protected List<PatchElement> calculateArrayOrCollectionPatch(String basePath, Object originalValue,
			Object newValue) throws IllegalAccessException, NoSuchFieldException {

		List<PatchElement> patchElements = new ArrayList<>();
		ArrayOrCollectionIterator originalValueIterator = new ArrayOrCollectionIterator(originalValue);
		ArrayOrCollectionIterator newValueIterator = new ArrayOrCollectionIterator(newValue);

		// currentIndex is the position in the sequence as patched so far, sourceIndex is the
		// position in the original and targetIndex is the position in the new sequence. An add
		// moves current and target, and a remove moves only source, because later elements shift
		// down into the same slot.
		int currentIndex = 0;
		int sourceIndex = 0;
		int targetIndex = 0;

		// A null element reads the same as an exhausted side, so it is handled by the add or
		// remove branches below.
		while (originalValueIterator.hasNext(sourceIndex) || newValueIterator.hasNext(targetIndex)) {
			Object originalValueAtIndex = null;
			Object newValueAtIndex = null;

			if (originalValueIterator.hasNext(sourceIndex)) {
				originalValueAtIndex = originalValueIterator.next(sourceIndex);

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("originalValueAtIndex:{}", originalValueAtIndex);
			}

			if (newValueIterator.hasNext(targetIndex)) {
				newValueAtIndex = newValueIterator.next(targetIndex);

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("newValueAtIndex:{}", newValueAtIndex);
			}

			String path = String.format(FORMAT_PATH, basePath, currentIndex);

			// A worked case, where distinct elements A and B compare nonzero and each compares
			// zero with itself: [A,B] to [B,A]. A is found later in the target, so "add /0 B". A
			// then matches A and the walk moves on. The target is now exhausted, so "remove /2",
			// which turns [B,A,B] into [B,A].
			if (originalValueAtIndex == newValueAtIndex) {
				currentIndex++;
				sourceIndex++;
				targetIndex++;

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Both newValueAtIndex and originalValueAtIndex are same object.");

			} else if (originalValueAtIndex == null) {
				// source has Remaining modifiedData to add
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("originalValueAtIndex null. ADD operation for path:{} newValueAtIndex:{}", path,
							newValueAtIndex);

				PatchElement patchElement = createAddPatch(path, newValueAtIndex);
				patchElements.add(patchElement);
				currentIndex++;
				targetIndex++;

			} else if (newValueAtIndex == null) { // Target has remaining originalData to be deleted
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("newValueAtIndex null. Remove operation for path:{} originalValueAtIndex:{}", path,
							originalValueAtIndex);

				// currentIndex stays unchanged, because the next original element moves into this
				// slot once the remove is applied.
				PatchElement patchElement = createRemovePatch(path);
				patchElements.add(patchElement);
				sourceIndex++;

			} else if (objectComparator.compare(originalValueAtIndex, newValueAtIndex) == 0) {
				// source and target are at same position and are same
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Equal objects in array \noriginalValueAtIndex:{} and \nnewValueAtIndex:{}",
							originalValueAtIndex, newValueAtIndex);

				currentIndex++;
				sourceIndex++;
				targetIndex++;

			} else if (newValueIterator.indexOf(originalValueAtIndex) >= 0) {
				// the current element maybe at another location in target
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(
							"originalValueAtIndex present in modified array  another location. ADD operation for newValueAtIndex \noriginalValueAtIndex:{} and \newValueAtIndex:{}",
							originalValueAtIndex, newValueAtIndex);

				// add newValueAtIndex only
				PatchElement patchElement = createAddPatch(path, newValueAtIndex);
				patchElements.add(patchElement);
				currentIndex++;
				targetIndex++;
				// hence only moving currentIndex and targetIndex

			} else if (originalValueIterator.indexOf(newValueAtIndex) >= 0) {
				// the current TargetElement might at some other location in source
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(
							"newValueAtIndex present in original array another location. REMOVE operation for originalValueAtIndex \noriginalValueAtIndex:{} and \newValueAtIndex:{}",
							originalValueAtIndex, newValueAtIndex);

				// delete source element, it can be added at proper location
				PatchElement patchElement = createRemovePatch(path);
				// After this remove, the new element is matched later, either against its copy in
				// the original or by an add.
				patchElements.add(patchElement);
				sourceIndex++;
				// hence only moving sourceIndex

			} else {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(
							"original removed and new added. REMOVE operation for originalValueAtIndex and ADD for newValueAtIndex \noriginalValueAtIndex:{} and \newValueAtIndex:{}",
							originalValueAtIndex, newValueAtIndex);

				// source has been deleted and Target has been added
				patchElements.addAll(calculatePatch(path, originalValueAtIndex, newValueAtIndex));
				// No positional or moved match was found, so the two elements are diffed in place
				// at this path.
				currentIndex++;
				sourceIndex++;
				targetIndex++;
			}
		}
		return patchElements;
	}

	/**
	 * Presents an array or collection as a List, so the diff can read elements by index and search
	 * them with objectComparator.
	 */
	protected class ArrayOrCollectionIterator implements Iterator<Object> {

		private List<Object> collection;
		private Iterator<Object> collectionIterator;

		@SuppressWarnings("unchecked")
		public ArrayOrCollectionIterator(Object collection) {

			// Object arrays are wrapped by Arrays.asList, while primitive arrays need patchUtil to
			// box their elements into a list.
			if (collection.getClass().isArray()) {
				if (collection instanceof Object[])
					this.collection = Arrays.asList((Object[]) collection);
				else {
					this.collection = patchUtil.arrayAsObjectList(collection);
				}
			} else if (collection instanceof List) {
				this.collection = (List<Object>) collection;
			} else if (collection instanceof Collection) {
				// Any other collection, such as a Set, is walked in its own iteration order.
				this.collection = new ArrayList<>((Collection<Object>) collection);
			} else {
				throw new ResourcePatchException("Cannot iterate on:" + collection);
			}
			// The plain Iterator methods use this cursor, which is separate from the index-based
			// hasNext and next that the diff uses.
			collectionIterator = this.collection.iterator();
		}

		/**
		 * Does a linear scan and returns the first index whose element compares zero with item, or
		 * -1.
		 */
		public int indexOf(Object item) {
			// the collection is not sorted, so it is searched element by element
			Object[] items = this.collection.toArray();
			for (int index = 0; index < items.length; index++) {
				if (objectComparator.compare(items[index], item) == 0) {
					return index;
				}
			}
			return -1;
		}

		@Override
		public boolean hasNext() {
			return collectionIterator.hasNext();
		}

		/**
		 * The bound is checked against the list size, not against the cursor, so index access can
		 * be repeated freely.
		 */
		public boolean hasNext(int newIndex) {
			return newIndex < this.collection.size();
		}

		@Override
		public Object next() {
			return collectionIterator.next();
		}

		public Object next(int newIndex) {
			return collection.get(newIndex);
		}
	}

	/**
	 * Class to iterate over map or fields of object.
	 */
	protected class FieldsOrMapKeysIterator implements Iterator<Object> {

		private Object objectMap;
		private Iterator<Field> objectFieldsIterator;
		private Iterator<String> mapKeysIterator;

		/**
		 * Chosen once in the constructor, this flag decides whether every later call reads map
		 * entries or reflected fields.
		 */
		private boolean map;

		/**
		 * Map keys are cast to String, so the map-diff paths assume String keys.
		 */
		public FieldsOrMapKeysIterator(Object objectMap) {
			this.objectMap = objectMap;

			if (Map.class.isAssignableFrom(objectMap.getClass())) {
				map = true;
				mapKeysIterator = ((Map<String, Object>) objectMap).keySet().iterator();
			} else {
				objectFieldsIterator = Arrays.asList(objectMap.getClass().getDeclaredFields()).iterator();
			}

		}

		@Override
		public boolean hasNext() {
			if (map) {
				return mapKeysIterator.hasNext();
			}
			return objectFieldsIterator.hasNext();
		}

		/**
		 * For a map, this checks the key set. For an object, it scans the declared field names.
		 */
		public boolean hasKey(String key) {
			if (map) {
				return ((Map<String, Object>) objectMap).keySet().contains(key);
			}

			boolean matchingFieldFound = false;
			for (Field field : objectMap.getClass().getDeclaredFields()) {
				if (key.equals(field.getName())) {
					matchingFieldFound = true;
					break;
				}
			}
			return matchingFieldFound;
		}

		@Override
		public Object next() {
			if (map) {
				return mapKeysIterator.next();
			}
			return objectFieldsIterator.next().getName();
		}

		/**
		 * Reading a value never moves the iterator, so values can be looked up for keys taken from
		 * the other side.
		 */
		public Object getValueOf(String key) throws NoSuchFieldException, IllegalAccessException {
			if (map) {
				return ((Map<String, Object>) objectMap).get(key);
			}

			// Throws NoSuchFieldException when the object's class declares no field with this key.
			Field field = objectMap.getClass().getDeclaredField(key);
			field.setAccessible(true);
			return field.get(objectMap);
		}
	}

	/**
	 * An add carries the full new value, including a whole subtree when the original side was
	 * absent.
	 */
	protected PatchElement createAddPatch(String path, Object newValue) {
		PatchElement patchElement = new PatchElement();
		patchElement.setOp("add");
		patchElement.setPath(path);
		patchElement.setValue(newValue);
		return patchElement;
	}

	protected PatchElement createReplacePatch(String path, Object newValue) {
		PatchElement patchElement = new PatchElement();
		patchElement.setOp("replace");
		patchElement.setPath(path);
		patchElement.setValue(newValue);
		return patchElement;
	}

	/**
	 * A remove sets only op and path and leaves the value unset.
	 */
	protected PatchElement createRemovePatch(String path) {
		PatchElement patchElement = new PatchElement();
		patchElement.setOp("remove");
		patchElement.setPath(path);
		return patchElement;
	}

	private static String escapePathKey(String key) {
		if (key == null) {
			return null;
		}
		// "~" is replaced before "/", so the "~" produced for a slash is not escaped again. For
		// example, "a/b~c" becomes "a~1b~0c".
		return key.replace("~", "~0").replace("/", "~1");
	}
}
