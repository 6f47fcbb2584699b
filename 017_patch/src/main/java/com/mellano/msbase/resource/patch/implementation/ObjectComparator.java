/*
 * Deep-compares two objects, returning 0 when they match and a non-zero value otherwise. compare
 * dispatches on nulls, identity, class, simple values, arrays, collections, enums, maps and, for
 * everything else, declared fields, recursing into itself for each nested value. compareArray,
 * compareCollection and compareMap check sizes first and then pairs of elements in order, stopping
 * at the first difference. The sign of the result carries meaning only where it comes from
 * compareTo or a size subtraction; other mismatches give 1.
 */
package com.mellano.msbase.resource.patch.implementation;

import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IObjectComparator;
import com.mellano.msbase.resource.patch.util.PatchUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link IObjectComparator}
 */
public class ObjectComparator implements IObjectComparator {

	/**
	 * Injected by the container; compare uses it for every pair of non-null, distinct objects of
	 * the same class, so it must be set before such a call.
	 */
	@Inject
	PatchUtil patchUtil;

	private static Logger logger = LoggerFactory.getLogger(ObjectComparator.class);

	/**
	 * @see IObjectComparator#compare(Object,Object)
	 */
	
	@Override
	public int compare(Object object1, Object object2) {
		// Result convention: 0 means equal; any other value means different.
		int difference = 0;
		if (logger.isDebugEnabled()) {
			logger.debug("Camparing \nobject1:{} and \nobject2:{}", object1, object2);
		}
		// Both null gives 0; exactly one null gives 1.
		if (object1 == null || object2 == null) {
			difference = object1 != object2?1:0;
			if (logger.isDebugEnabled()) {
				logger.debug("One of param is null \nobject1:{} and \nobject2:{}", object1, object2);
			}
		} else if (object1 == object2) {
			if (logger.isDebugEnabled()) {
				logger.debug("Both are same objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			difference = 0;
		} else if (!object1.getClass().equals(object2.getClass())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Both are diffrent class objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			difference = 1;
		} else if (patchUtil.isPrimitiveOrPrimitiveWrapperOrString(object1.getClass())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Both are primitive objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			difference = ((Comparable) object1).compareTo(object2);
		} else if (object1.getClass().isArray()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Both are array objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			difference = compareArray(object1,object2);

		} else if (Collection.class.isAssignableFrom(object1.getClass())) {
			if (logger.isDebugEnabled()) {
				logger.debug("Both are collection objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			// Collections are copied into lists and compared element by element in iteration order.
			difference = compareCollection(object1,object2);
		} else if (object1 instanceof Enum) {
			// Distinct constants of the same enum are different.
			difference = 1;
		} else if (!(Map.class.isAssignableFrom(object1.getClass()))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Comparing at field level objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			// Only fields declared on the runtime class are compared, not inherited ones, and a
			// class with no declared fields compares as equal. Each field value recurses through
			// compare.
			Field[] declaredFields = object1.getClass().getDeclaredFields();
			
			for (Field field : declaredFields) {
				field.setAccessible(true);
				Object originalValue = null;
				Object newValue = null;
				try {
					originalValue = field.get(object1);
					newValue = field.get(object2);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new ResourcePatchException(e);
				}
				// The first differing field decides the result and the loop stops there.
				difference = compare(originalValue, newValue);
				if (difference != 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("Field value for field:{} not matched for \nobject1:{} and \nobject2:{}", field.getName(),
								originalValue, newValue);
					}
					
					break;
				}
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Both are map objects \nobject1:{} and \nobject2:{}", object1, object2);
			}
			difference = compareMap(object1,object2);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Camparison result is  {} for \nobject1:{} and \nobject2:{}",
					 difference,object1, object2);
		}

		return difference;
	}

	private int compareMap(Object object1,Object object2) {
		int difference = 0;
		Map<?, ?> map1 = (Map<?, ?>) object1;
		Map<?, ?> map2 = (Map<?, ?>) object2;
		// Size decides first, so maps of 3 and 5 entries give -2; equal sizes with differing key
		// sets give 1.
		difference = map1.size() -map2.size();
			if (difference == 0) {				
				difference = map1.keySet().equals(map2.keySet())?0:1; 
				if (difference == 0) {
						// Values are compared in map1's key iteration order, each looked up in
						// map2 by the same key, and the first difference is returned.
						Iterator<?> iterator = map1.keySet().iterator();
						Object key;
						while (iterator.hasNext()) {
							key = iterator.next();
							difference = compare(map1.get(key), map2.get(key));
							if (difference != 0) {
								if (logger.isDebugEnabled()) {
									logger.debug("Map value for key {} not matched for \nobject1:{} and \nobject2:{}",
											key,map1.get(key), map2.get(key));
								}
								return difference;
							}

						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Map size not matched for \nobject1:{} and \nobject2:{}", map1.size(), map2.size());
						}			
					}
			}
		return difference;
	}
	

	private int compareCollection(Object object1,Object object2) {
		int difference = 0;
		List<?> list1 = new ArrayList<>((Collection<?>) object1);
		List<?> list2 = new ArrayList<>((Collection<?>) object2);
		// Sizes are compared by subtraction, so 4 against 2 elements returns 2; equal sizes then
		// compare index by index.
		difference = list1.size() -list2.size();
			if (difference == 0) {
					for(int index =0; index<list1.size();index++){
							difference = compare(list1.get(index), list2.get(index));
							if (difference != 0) {
								if (logger.isDebugEnabled()) {
									logger.debug("List value for index {} not matched for \nobject1:{} and \nobject2:{}",
											index,list1.get(index), list2.get(index));
								}
								return difference;
							}

						}
			 } else {
					if (logger.isDebugEnabled()) {
					logger.debug("List size not matched for \nobject1:{} and \nobject2:{}", list1.size(), list2.size());
					}			
			  }		
		return difference;
	}

	
	private int compareArray(Object object1,Object object2) {
		int difference = 0;
		// Arrays are copied into Object[], boxing elements of primitive arrays.
		Object[] list1 = toObjectArray(object1);
		Object[] list2 = toObjectArray(object2);
		// As with collections, a length mismatch returns the subtraction and equal lengths compare
		// element pairs in index order, returning the first difference.
		difference = list1.length -list2.length;
			if (difference == 0) {
					for(int index =0; index<list1.length;index++){
							difference = compare(list1[index], list2[index]);
							if (difference != 0) {
								if (logger.isDebugEnabled()) {
									logger.debug("Array value for index {} not matched for \nobject1:{} and \nobject2:{}",
											index,list1[index], list2[index]);
								}
								return difference;
							}

						}
			 } else {
					if (logger.isDebugEnabled()) {
					logger.debug("Array size not matched for \nobject1:{} and \nobject2:{}", list1.length, list2.length);
					}			
			  }		
		return difference;
	}

	private static Object[] toObjectArray(Object array) {
		// Array.get boxes primitive elements, so int values become Integer and reach compare's
		// simple-value branch.
		int length = Array.getLength(array);
		Object[] result = new Object[length];
		for (int index = 0; index < length; index++) {
			result[index] = Array.get(array, index);
		}
		return result;
	}
	
}
