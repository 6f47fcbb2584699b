/*
 * Copies a root DTO's optimistic locking value onto every IOptimisticLocking object reachable
 * through public no-argument getters. By reflection it walks lists, object arrays, and map keys
 * and values. populate starts at a root that itself implements IOptimisticLocking, and the
 * recursion passes needCas true, so only descendants are written. An identity-based visited set
 * shared across the walk stops cycles and repeat visits. JDK value types and SimpleKey are treated
 * as leaves.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.IPopulateDescendantCas;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.repository.dto.IOptimisticLocking;
import com.mellano.msbase.repository.key.implementation.SimpleKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyDescendantCasImplementation implements IPopulateDescendantCas {

	private static final Logger LOGGER = LoggerFactory.getLogger(LegacyDescendantCasImplementation.class);
	
	/**
	 * Leaf types that are never walked; both declared getter return types and runtime classes are
	 * checked against this set.
	 */
	private static Set<Class<?>> casPopulationSkipClasses = Set.of(Boolean.class, Character.class, Class.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Void.class, String.class, BigDecimal.class, Date.class, SimpleKey.class);
	
	private boolean isSkipableClass(Class<?> objType) {
		return objType.isPrimitive() || casPopulationSkipClasses.contains(objType);
	}
	
	@Override
	public void populate(IBaseCouchbaseDTO rootObj) {
		populateAny(rootObj); 

	}

	/**
	 * A root that does not implement IOptimisticLocking is left alone, so nothing below it is
	 * written either.
	 */
	void populateAny(Object rootObj) {
		
		if(rootObj == null) 
			return;
		
		if(!(rootObj instanceof IOptimisticLocking)) 
			return;
		
		String casVal = ((IOptimisticLocking)rootObj).getOptimisticLockingValue();
		// Seen objects are compared by identity, not equals, so two equal but distinct children
		// are each updated.
		Set<Object> visitedObjects =  Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
		populateDescendantCas(rootObj, visitedObjects, casVal, false);

	}

	@SuppressWarnings("unchecked")
	void populateDescendantCas(Object rootObj, Set<Object> visitedObjects, String casVal, boolean needCas) {
		
		if(rootObj == null) 
			return;
		
		Class<?> rootType = rootObj.getClass();

		if(isSkipableClass(rootType))
			return;
		
		if(visitedObjects.contains(rootObj))
			return;
		else 
			visitedObjects.add(rootObj);
		
		// needCas is false only for the root call, so the root's own value is read but not
		// rewritten.
		if(needCas && rootObj instanceof IOptimisticLocking) 
			((IOptimisticLocking)rootObj).setOptimisticLockingValue(casVal);
		
		// getMethods includes inherited public methods such as Object.getClass, whose Class return
		// type is in the skip set.
		for(Method method : rootType.getMethods()) { 
			if(! (method.getName().startsWith("get"))) 
				continue;
			
			try {

				int modifiers = method.getModifiers();
				if(!(Modifier.isPublic(modifiers)) || Modifier.isStatic(modifiers)) 
					continue;
				Object[] inputs = method.getParameters(); 
				if(inputs.length > 0) //params
					continue;
								
				Class<?> type = method.getReturnType();
				// This filters on the declared return type; a getter declared as Object is still
				// invoked, and its runtime class is checked on recursion.
				if(isSkipableClass(type))
					continue;
				
				Object returnVal = method.invoke(rootObj);
				if(returnVal == null)
					continue;

				// Only a List is iterated here; a Set returned by a getter is not iterated and is
				// passed on as an ordinary object.
				if(List.class.isAssignableFrom(type)) {
					List<Object> returnList = (List<Object>)returnVal;
					if(returnList.isEmpty()) 
						continue;
					for(Object listItem: returnList) 
						populateDescendantCas(listItem, visitedObjects, casVal, true);
				}
				else if(type.isArray() && !type.getComponentType().isPrimitive()) {
					Object[] returnArray = ((Object[])returnVal);
					if (returnArray.length == 0)
						continue;
					for(Object arrayItem: returnArray) 
						populateDescendantCas(arrayItem, visitedObjects, casVal, true);
				}
				else if(Map.class.isAssignableFrom(type)) {
					Map<Object,Object> returnMap = (Map<Object,Object>)returnVal;
					if(returnMap.isEmpty()) 
						continue;
					for(Map.Entry<Object,Object> mapEntry: returnMap.entrySet()) {
						populateDescendantCas(mapEntry.getKey(), visitedObjects, casVal, true);
						populateDescendantCas(mapEntry.getValue(), visitedObjects, casVal, true);
					}
				}
				else {
					// For any other object, its runtime class, not the declared type, decides
					// whether the walk continues into it.
					populateDescendantCas(returnVal, visitedObjects, casVal, true); //if object is primitive, it will skip the next call.
				}	
			} catch (InvocationTargetException | IllegalAccessException | ExceptionInInitializerError ite) {
				// Logged at info level, and the loop moves on to the next getter, so one throwing
				// getter does not end the walk.
				LOGGER.info("Problem encountered while trying to identify type.",ite);
			}
		}
	}
}
