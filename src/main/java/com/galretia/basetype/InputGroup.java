package com.galretia.basetype;

/**
 * begin, number of item and name of an input group
 * 
 */
public final class InputGroup {
	private String startId;
	private String endId;
	private String name;

	/**
	 * Only classes in com.galretia.basetype can create a group. There are no setters, so the
	 * values stay fixed after construction.
	 */
	InputGroup(String startId, String endId, String name) {
		this.startId = startId;
		this.endId = endId;
		this.name = name;
	}

	public String getEndId() {
		return endId;
	}

	public String getStartId() {
		return startId;
	}

	public String getName() {
		return name;
	}

}
