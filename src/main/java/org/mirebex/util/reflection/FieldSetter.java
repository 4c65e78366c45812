/*
 * Uses reflection to call, on the object's own declared methods, each method whose name starts
 * with "set" and whose first parameter is Boolean, passing null.
 */
package org.mirebex.util.reflection;

import java.lang.reflect.Method;

public class FieldSetter {
	
	public static void setBooleansToNull(Object object) {
		@SuppressWarnings("unchecked")
		Class<? extends Object> clazz = (Class<? extends Object>) (object.getClass());

		Method[] methods = clazz.getDeclaredMethods();
		
		for (Method method : methods) {
			try {
				if (method.getName().startsWith("set")) {					
					// A set-named method with no parameters, or one that cannot be invoked, throws
					// here; the error is printed and the loop goes on.
					if(method.getParameterTypes()[0].equals(Boolean.class)){
						method.invoke(object,new Object[1]);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	

	

}
