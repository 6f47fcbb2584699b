package com.mellano.msbase.resource.patch.implementation;

import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IMapPatchElement;
import com.mellano.msbase.resource.patch.interfaces.IPatchResource;
import com.mellano.msbase.resource.patch.model.PatchElement;
import com.mellano.msbase.resource.patch.util.PatchUtil;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * PatchResource is the main APIs of this library.
 * 
 */
public class PatchResource implements IPatchResource{
	/**
	 * Operation names are matched case-sensitively by the switch below, so "Replace" is rejected
	 * as an unknown operation.
	 */
	public static final String PATCH_REPLACE_OPERATION = "replace";

	public static final String PATCH_ADD_OPERATION = "add";

	public static final String PATCH_REMOVE_OPERATION = "remove";

	private static final Logger LOGGER = LoggerFactory.getLogger(PatchResource.class);

	/**
	 * Caps only the superclass walk in getFieldFromResource, which serves replace on beans;
	 * PatchResourceHelper.getField walks without a limit.
	 */
	private static final int MAX_ACCEPTABLE_HIERARCHY = 15;

	/**
	 * dataMapUtility is an implementation of the IMapPatchElement interface. The
	 * dataMapUtility is responsible for mapping between Subset model and PatchElement
	 * model representation of a resource.
	 * 
	 */
	@Inject
	private IMapPatchElement dataMapUtility;

	/**
	 * Patch an instance of {@code ResourceVO} class by resourceDataToPatch
	 * attributes. To update {@code ResourceVO} instance, order to delete part of
	 * the {@code ResourceVO} instance, send null instead of the removed part of the
	 * {@code subsetPatchElement} instance. To patch the entire
	 * {@code ResourceVO} instance, send the entire instance in the
	 * {@code subsetPatchElement}. An Exception will be thrown in
	 * case that one of the attributes in the subsetPatchElement does not exists in
	 * resourceDataToPatch, or a wrong type attribute (corresponding to the attribute
	 * in the {@code ResourceVO} class) in subsetPatchElement. resourceDataToPatch
	 * updated with the attributes found in the subsetPatchElement instance.
	 * 
	 * @param  resourceDataToPatch      Instance to be patched.
	 * @param  subsetPatchElement Instance with the patch information.
	 * 
	 */
	@Override
	public void mapAndPatchSubset( final Object resourceDataToPatch,
			final Object subsetPatchElement) {

		final List<PatchElement> patchElements = dataMapUtility
				.mapSubsetToPatchElement(subsetPatchElement);

		patchData(resourceDataToPatch, patchElements);
	}

	/**
	 * Patch an instance of {@code ResourceVO} class with patchElementsToPatch
	 * attributes. To update {@code ResourceVO} instance, order to delete part of the
	 * {@code ResourceVO} instance, send null instead of the removed part of the
	 * {@code patchElementsToPatch} instance. To patch the entire
	 * {@code ResourceVO} instance, send the entire instance in the
	 * {@code patchElementsToPatch}. An Exception will be thrown in
	 * case that one of the attributes in the patchElementsToPatch does not exists in
	 * resourceDataToPatch, or a wrong type attribute (corresponding to the attribute
	 * in the {@code ResourceVO} class) in patchElementsToPatch. resourceDataToPatch
	 * updated with the attributes found in the patchElementsToPatch instance.
	 * 
	 * @param  resourceDataToPatch      Instance to be patched.
	 * @param  patchElementsToPatch List of Instances with the modifications.
	 * 
	 */
	@Override
	public void mapAndPatchPatchElement( final Object resourceDataToPatch,
			final List<? extends Object> patchElementsToPatch) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Applying of patch on \nresourceDataToPatch:{}\npatchElementsToPatch:{}",
					resourceDataToPatch, patchElementsToPatch);
		}

		final List<PatchElement> patchElements = dataMapUtility
				.mapPatchElement(patchElementsToPatch);

		patchData(resourceDataToPatch, patchElements);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(
					"Result after applying of patch between \nresourceDataToPatch:{}\npatchElementsToPatch:{}",
					resourceDataToPatch, patchElementsToPatch);
		}
	}



	/**
	 * Elements are applied in list order and the first failure stops the loop; elements before it
	 * stay applied, so the target can be left partly patched.
	 */
	@Override
	public void patchData( final Object resourceDataToPatch,
			final List<PatchElement> patchElements) {

		// A null target or a null element list is a no-op rather than an error.
		if ((resourceDataToPatch == null) || (patchElements == null)) {
			return;
		}

		for (final PatchElement patchElement : patchElements) {

			try {
				// Required because createAttributePathAsArray drops the first segment, taking it
				// to be the empty string before the leading slash.
				if (!patchElement.getPath().startsWith("/")) {
					throw new ResourcePatchException("Path does not begin with '/'");
				}

				singleDataPatch(resourceDataToPatch, patchElement.getOp(),
						createAttributePathAsArray(patchElement.getPath()),
						patchElement.getValue());
			} catch (ResourcePatchException | IndexOutOfBoundsException e) {

				// Only these two types are wrapped; a NumberFormatException from a non-numeric
				// list index escapes unwrapped. An out-of-range index, or the path "/" (which
				// splits to no segments), arrives here as IndexOutOfBoundsException.
				final StringBuilder errBuilder = new StringBuilder();
				errBuilder.append("Error applying patch element with operation: '")
						.append(patchElement.getOp()).append("', path: '")
						.append(patchElement.getPath()).append("'. Cause: ");
				// The cause's message is preferred: PatchResourceHelper wraps
				// NoSuchFieldException, whose message is the missing field name.
				if (e.getCause() != null) {
					errBuilder.append(e.getCause().getMessage());
				} else {
					errBuilder.append(e.getMessage());
				}

				throw new ResourcePatchException(errBuilder.toString(), e);
			}
		}
	}

	/**
	 * Patch an instance of {@code ResourceVO} class with patchElement attributes by
	 * attributeRelativePath. To delete part of the {@code ResourceVO} instance, send
	 * the "patchOperation" as PATCH_REMOVE_OPERATION.
	 * 
	 * @param  resourceDataToPatch    Instance to be patched.
	 * @param  patchOperation         Patch operation.
	 * @param  attributeRelativePath  attribute path as array in resource.
	 * @param  providedAttributeValue value of the attribute in resource.
	 * 
	 */
	private void singleDataPatch(final Object resourceDataToPatch, final String patchOperation,
			final List<String> attributeRelativePath, final Object providedAttributeValue) {

		// An empty path changes nothing.
		if ((attributeRelativePath == null) || attributeRelativePath.isEmpty()) {
			return;
		}

		final String firstAttributeNameInPath = attributeRelativePath.get(0);
		// Last segment reached: the operation is applied to the current container, whether list,
		// map or bean.
		if (attributeRelativePath.size() == 1) {
			patchAttributeInResource(patchOperation, resourceDataToPatch,
					firstAttributeNameInPath, providedAttributeValue);

			return;
		}

		// the "resourceDataToPatch" has more than one attribute in the attribute path -
		// need to "drill down" to match the first attribute in the current path with
		// that of the Resource
		// found out its value
		Object firstAttributeInPathObj;

		// complete the json path to attribute path
		if (resourceDataToPatch instanceof List) {
			final List<?> attributeList = (List<?>) resourceDataToPatch;
			firstAttributeInPathObj = getAttributeObjectByIndex(attributeList,
					firstAttributeNameInPath);
		} else if (resourceDataToPatch instanceof Map) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> asMap = (Map<String, Object>) resourceDataToPatch;
			firstAttributeInPathObj = asMap.get(attributeRelativePath.get(0));
		} else { // Bean wrapper
			// Called only for its check: a missing field throws ResourcePatchException before the
			// bean wrapper reads the property.
			PatchResourceHelper.getField(resourceDataToPatch, firstAttributeNameInPath);
			firstAttributeInPathObj = new BeanWrapperImpl(resourceDataToPatch)
					.getPropertyValue(firstAttributeNameInPath);
		}

		// A missing intermediate node is tolerated only for "add" on a List or Map property, which
		// is created empty; replace and remove fail here.
		if (firstAttributeInPathObj == null) {
			boolean canProceed = false;
			final BeanWrapperImpl wrapper = new BeanWrapperImpl(resourceDataToPatch);
			if (patchOperation.equals(PATCH_ADD_OPERATION)) {
				final Class<?> type = wrapper.getPropertyType(firstAttributeNameInPath);
				if ((type != null) && List.class.isAssignableFrom(type)) {
					firstAttributeInPathObj = new ArrayList<>();
					canProceed = true;
				} else if ((type != null) && Map.class.isAssignableFrom(type)) {
					firstAttributeInPathObj = new LinkedHashMap<>();
					canProceed = true;
				}

				if (canProceed) {
					wrapper.setPropertyValue(firstAttributeNameInPath, firstAttributeInPathObj);
					// Read back so the rest of the path is patched on the instance the bean
					// actually holds after its setter ran.
					firstAttributeInPathObj = wrapper.getPropertyValue(firstAttributeNameInPath);
				}
			}

			if (!canProceed) {
				throw new ResourcePatchException("Can't update the attribute "
						+ firstAttributeNameInPath + ", because the attribute does not exists./n");
			}
		}

		// replacing list with map on path to object
		final Object attributeValue = singleDataPatchAlternateValueForHashmap(resourceDataToPatch,
				firstAttributeInPathObj, attributeRelativePath, providedAttributeValue);

		// remove 1st node from the PATH and continue working recursive with
		// the reduced attributePath
		final List<String> restAttributePath = attributeRelativePath.subList(1,
				attributeRelativePath.size());
		// Recurse one level down with the first segment consumed; the child becomes the new target
		// and the value may already be converted.
		singleDataPatch(firstAttributeInPathObj, patchOperation, restAttributePath, attributeValue);
	}

	/**
	 * Converts the value only when exactly two segments remain, that is, when the next call
	 * reaches the leaf. For a list or map child the field is taken from the parent by the
	 * collection's name, so values become its element type; for a bean child it is the leaf field
	 * of that child.
	 */
	private Object singleDataPatchAlternateValueForHashmap(final Object resourceDataToPatch,
			final Object firstAttributeInPathObj, final List<String> attributeRelativePath,
			final Object providedAttributeValue) {

		if (attributeRelativePath.size() != 2) {
			return providedAttributeValue;
		}

		Field field = null;
		if (firstAttributeInPathObj instanceof List) {
			field = PatchResourceHelper.getOptionalField(resourceDataToPatch,
					attributeRelativePath.get(0));
		} else if (firstAttributeInPathObj instanceof Map) {
			field = PatchResourceHelper.getOptionalField(resourceDataToPatch,
					attributeRelativePath.get(0));
		} else {
			field = PatchResourceHelper.getOptionalField(firstAttributeInPathObj,
					attributeRelativePath.get(1));
		}

		// field is null when the holder is itself a Map or List, and then the raw value is kept.
		if (field != null) {
			return mapAttributeValue(field, providedAttributeValue, false);
		}

		return providedAttributeValue;
	}

	/**
	 * patch ResourceVO instance with patchElement attribute by attributeName.
	 * 
	 * @param  operation            Patch operation.
	 * @param  resourceDataToPatch  Instance to be patched.
	 * @param  attributeName        attribute name in resource.
	 * @param  newValue             value of the attribute in resource.
	 * 
	 */
	private void patchAttributeInResource(final String operation, final Object resourceDataToPatch,
			final String attributeName, final Object newValue) {

		// Remove ignores newValue and passes null, which the bean branch writes into the property.
		switch (operation) {
			case PATCH_REPLACE_OPERATION:
				patchReplaceOperation(resourceDataToPatch, attributeName, newValue);
				return;
			case PATCH_ADD_OPERATION:
				patchAddOperation(resourceDataToPatch, attributeName, newValue);
				return;
			case PATCH_REMOVE_OPERATION:
				patchRemoveOperation(resourceDataToPatch, attributeName, null);
				return;
			default:
				throw new ResourcePatchException("Unknown patch operation: " + operation);
		}
	}

	/**
	 * after find the attribute within List we use it for next step of drill down and
	 * patch.
	 * 
	 * @param  attributeList     the list of the attribute that we want to patch.
	 * @param  firstAttribute    the index of the attribute that we want to patch.
	 * @return                   the attribute that we want to patch - line in the
	 *                           array.
	 * 
	 */
	@SuppressWarnings("rawtypes")
	private Object getAttributeObjectByIndex(final List attributeList,
			final String firstAttribute) {

		// if resourceToPatch is List match with the index of the List

		return attributeList.get(Integer.parseInt(firstAttribute));

	}

	/**
	 * create Attribute as array, each line of the array is the next attribute like
	 * line1: billingAccounts line2: 0 line3: firstName so each time we go on the
	 * next line of the array and execute operation on the next object.
	 * 
	 * @param  path       the patch path.
	 * @return            Attribute as array.
	 * 
	 */
	private ArrayList<String> createAttributePathAsArray(final String path) {

		// String.split drops trailing empty strings, so "/a/b/" gives the same segments as "/a/b";
		// "/billingAccounts/0/firstName" gives ["", "billingAccounts", "0", "firstName"].
		final String[] attributePathAsArray = path.split("/");
		final ArrayList<String> attributePathAsArrayList = new ArrayList<>(
				Arrays.asList(attributePathAsArray));
		// A "/" inside a key travels as "~1" and a "~" as "~0".
		attributePathAsArrayList.replaceAll(segment -> segment.replace("~1", "/").replace("~0", "~"));

		// in the array attributePathAsArrayList in the first line is empty
		// cause the path start with '/'
		attributePathAsArrayList.remove(0);

		return attributePathAsArrayList;

	}

	private void patchReplaceOperation(final Object resourceDataToPatch, final String attributeName,
			final Object attributeValue) {

		final Class<? extends Object> resourceClass = resourceDataToPatch.getClass();
		if (List.class.isAssignableFrom(resourceClass)) {
			@SuppressWarnings({"rawtypes", "unchecked"})
			final List<Object> list = (List) resourceDataToPatch;
			// set needs an existing position; an index equal to the size throws
			// IndexOutOfBoundsException, unlike add.
			list.set(Integer.parseInt(attributeName), attributeValue);
		} else if (resourceDataToPatch instanceof Map) {
			@SuppressWarnings("unchecked")
			final Map<String, Object> asMap = (Map<String, Object>) resourceDataToPatch;
			asMap.put(attributeName, attributeValue);
		} else {
			Field attributeField;
			try {
				attributeField = getFieldFromResource(resourceClass, attributeName);
			} catch (NoSuchFieldException e) {
				throw new ResourcePatchException("Field '" + attributeName
						+ "' does not exist in the class or any of It's Super Classes: "
						+ resourceClass);
			}
			final Class<?> attributeFieldType = attributeField.getType();
			// As in add, maps become the field's type (a list's elements its element type), and
			// simple values go through PatchUtil.getValue with the declared field type.
			final Object value = PatchUtil.getValue(attributeFieldType, mapAttributeValue(attributeField, attributeValue,
					!List.class.isAssignableFrom(attributeFieldType)));

			final BeanWrapperImpl wrapper = new BeanWrapperImpl(resourceDataToPatch);
			wrapper.setPropertyValue(attributeName, value);
		}
	}

	/**
	 * In order to make a patch in the field of the super class, we are going
	 * recursively long max level {@link #MAX_ACCEPTABLE_HIERARCHY}
	 * 
	 * @param  dataToPatch   the class to start the lookup from
	 * @param  attributeName the name of the field
	 * @return               the declared field
	 * @throws NoSuchFieldException if no class in the hierarchy declares the field
	 */
	private Field getFieldFromResource( Class<?> dataToPatch, final String attributeName)
			throws NoSuchFieldException {

		// Checks at most MAX_ACCEPTABLE_HIERARCHY classes, starting with the runtime class, and
		// stops on reaching Object.
		for (int i = 0; i < MAX_ACCEPTABLE_HIERARCHY; i++) {
			try {
				return dataToPatch.getDeclaredField(attributeName);
			} catch (NoSuchFieldException e) {
				dataToPatch = dataToPatch.getSuperclass();
				if (dataToPatch.equals(Object.class)) {
					throw new NoSuchFieldException(
							"Field does not exist in the class or any of It's Super Classes");
				}
			}
		}
		throw new NoSuchFieldException(
				"Field does not exist in the class or any of It's Super Classes");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void patchAddOperation(final Object resourceDataToPatch, final String attributeName,
			final Object attributeValue) {

		if (resourceDataToPatch instanceof List) {
			final List listToPatch = (List) resourceDataToPatch;

			// "-" appends at the end. In both branches a List value is spliced in element by
			// element rather than added as one nested element.
			if ("-".equals(attributeName)) {

				if (attributeValue instanceof List) {
					listToPatch.addAll((List<?>) attributeValue);
				} else {
					listToPatch.add(attributeValue);
				}

			} else {
				// Here the index may equal the list size, which appends; a larger one throws
				// IndexOutOfBoundsException.
				final int index = Integer.parseInt(attributeName);

				if (attributeValue instanceof List) {
					listToPatch.addAll(index, (List<?>) attributeValue);
				} else {
					listToPatch.add(index, attributeValue);
				}

			}
		} else if (resourceDataToPatch instanceof Map) {
			final Map<Object, Object> asMap = (Map) resourceDataToPatch;
			// Add on a map never overwrites; an existing key must be changed with replace.
			if (asMap.containsKey(attributeName)) {
				throw new ResourcePatchException(
						"Trying to add a value to a map, but key already exists!");
			}
			asMap.put(attributeName, attributeValue);
		} else {
			// Its a field in the class -> or field in nested class
			final Field field = PatchResourceHelper.getField(resourceDataToPatch, attributeName);
			// Adding to a bean's List field is rewritten as "/field/-", so it appends (creating
			// the list if it is null) and the elements get the element-type conversion of
			// singleDataPatchAlternateValueForHashmap.
			if (List.class.isAssignableFrom(field.getType())) {
				singleDataPatch(resourceDataToPatch, PATCH_ADD_OPERATION, List.of(attributeName, "-"),
						attributeValue);
			} else {
				// last=true maps the value to the field's own declared type, not its element type.
				final Object value = mapAttributeValue(field, attributeValue, true);
				final BeanWrapperImpl wrapper = new BeanWrapperImpl(resourceDataToPatch);
				wrapper.setPropertyValue(attributeName, value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void patchRemoveOperation(final Object resourceDataToPatch, final String attributeName,
			final Object attributeValue) {

		if (resourceDataToPatch instanceof List) {

			@SuppressWarnings("rawtypes")
			final List attributeList = (List) resourceDataToPatch;
			// parseInt yields an int, so this selects List.remove(int) and removes by position,
			// not by value.
			attributeList.remove(Integer.parseInt(attributeName));
		} else if (resourceDataToPatch instanceof Map) {

			final Map<Object, Object> asMap = (Map<Object, Object>) resourceDataToPatch;

			// Removing an absent key is silently ignored.
			if (asMap.containsKey(attributeName)) {
				asMap.remove(attributeName);
			}

		} else {
			// Validates that the field exists; removing a bean property means setting it to null.
			PatchResourceHelper.getField(resourceDataToPatch, attributeName);
			final BeanWrapperImpl wrapper = new BeanWrapperImpl(resourceDataToPatch);
			wrapper.setPropertyValue(attributeName, attributeValue);
		}
	}


	/**
	 * Map the attribute value to the concrete type of the given field, recursing
	 * into maps and lists.
	 * 
	 * @param  attributeValue The data to be mapped.
	 * @return                The mapped data.
	 */
	@SuppressWarnings("unchecked")
	private Object mapAttributeValue(final Field field, final Object attributeValue,
			final boolean last) {

		// Maps are converted to a concrete type, lists element by element in their order, and any
		// other value is returned as is.
		if (attributeValue instanceof Map) {
			return getAttributeValue(field, (Map<String, Object>) attributeValue, last);
		}

		if (attributeValue instanceof List) {
			final List<Object> valueList = (List<Object>) attributeValue;
			final List<Object> convertedValueList = valueList.stream()
					.map((e) -> mapAttributeValue(field, e, last)).collect(Collectors.toList());
			return convertedValueList;
		}

		return attributeValue;
	}

	private Object getAttributeValue( final Field field,
			Map<String, Object> attributeValueMap, final boolean last) {

		Class<?> fieldType = field.getType();

		// last=false means the value is one element of the field: List<T> yields T, Map<K,V>
		// yields V.
		if (!last) {
			fieldType = getElementType(field, fieldType);
		} // else the field contain the perfect type already

		// When the resolved type is Object there is nothing to map to, so the map is kept raw.
		if (fieldType == Object.class) {
			// no conversion/mapping, just assign raw data
			return attributeValueMap;
		}
		// For a map field, inner values are first mapped against the field's element type, then
		// the whole map is mapped to the field type; an empty map skips the first step.
		if (last && !attributeValueMap.isEmpty() && Map.class.isAssignableFrom(fieldType)) {
			// run mapping on internal data
			final Map<String, Object> convetredAttributeValueMap = new LinkedHashMap<>(
					attributeValueMap.size());
			attributeValueMap.forEach(
					(k, v) -> convetredAttributeValueMap.put(k, mapAttributeValue(field, v, false)));
			attributeValueMap = convetredAttributeValueMap;
		}

		return dataMapUtility.mapAttributeValueToConcrete(fieldType, attributeValueMap);
	}

	private Class<?> getElementType(final Field field, Class<?> fieldType) {
		if (List.class.isAssignableFrom(fieldType)) {
			// Index 0 is T in List<T>; index 1 is V in Map<K,V>.
			fieldType = getElementType(field, fieldType, 0);
		} else if (Map.class.isAssignableFrom(fieldType)) {
			fieldType = getElementType(field, fieldType, 1);
		}
		return fieldType;
	}

	/**
	 * Get the actual element type by investigate the generics of the field, Also
	 * support generics of subclass
	 * 
	 * @param  field     the field to inspect
	 * @param  fieldType the declared type of the field
	 * @param  index     the position of the type argument
	 * @return           the element type
	 */
	private Class<?> getElementType( final Field field,  Class<?> fieldType,
			final int index) {

		// try to get the actual type of it
		// AS the feature of type erasure, it might be not exist
		if (field.getGenericType() instanceof ParameterizedType) {

			// The field's declared type arguments are used first; for example a field of type
			// List<Address> yields Address.
			final ParameterizedType type = (ParameterizedType) field.getGenericType();

			final Type argument = type.getActualTypeArguments()[index];
			fieldType = (argument instanceof Class) ? (Class<?>) argument : Object.class;

		} else if (fieldType.getGenericSuperclass() instanceof ParameterizedType) {

			// For a field of a raw class that extends a parameterized type, such as a class
			// extending ArrayList<Address>, the argument is read from that superclass.
			final ParameterizedType type = (ParameterizedType) fieldType.getGenericSuperclass();

			final Type argument = type.getActualTypeArguments()[index];
			fieldType = (argument instanceof Class) ? (Class<?>) argument : Object.class;

		} else {

			// Neither source carries type arguments, so the field's own class is returned.
			fieldType = (Class<?>) field.getGenericType();

		}
		return fieldType;
	}

}
