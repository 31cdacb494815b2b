/*
 * Exposes lookup of an annotation by its type through findAnnotation.
 */
package com.fenvedex.engine;

public interface AnnotationHolder {

	// /////////////////////////////////////////////////////////
	// / declaration /
	// ///////////////////////
	// /

	public Object findAnnotation(Class type);

}
