/*
 * Collects field types for object arrays by handing each element, with len0 and one shared sink,
 * to the handler.
 */
package com.fenvedex.engine;

import com.fenvedex.spi.OType;

public final class ArrayFieldWriter extends FieldTypeCollector {

	// /////////////////////////////////////////////////////////
	// / instance info/
	// ///////////////////////
	// /

	private FieldSink sink;
	int size;

	/**
	 * The SimpleFieldSink is created on the first addField call; until then collect passes a null
	 * sink.
	 */
	public void addField(String fieldName, OType type, int len0) {
		if (this.sink == null)
			this.sink = new SimpleFieldSink();
		this.sink.add(fieldName, type, len0);
	}

	@Override
	public void collect(Object object, OType type, int len0,
			FieldHandler handler) {
		Object[] array = (Object[]) object;
		for (Object item : array) {
			handler.visitValue(item, len0, this.sink);
		}
	}

}
