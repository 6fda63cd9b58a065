package com.ws.wbem;

/**
 * The kinds of indication the event service tells apart, each with its CIM class and the slot
 * (offset) its filters take in a class entry of the event service's filter map. The three class
 * indications are keyed by their own class, so two of them may share a slot.
 */
public enum IndicationType {
	/**
	 * Offsets run from 0 to 7, so a class entry needs eight slots, with ClassModification sharing
	 * 7 with ClassDeletion. A new type taking slot 8 would widen the entry.
	 */
	Process("CIM_ProcessIndication", 0, false),
	InstanceCreation("CIM_InstCreation", 1, true),
	InstanceDeletion("CIM_InstDeletion", 2, true),
	InstanceModification("CIM_InstModification", 3, true),
	InstanceMethodCall("CIM_InstMethodCall", 4, true),
	InstanceRead("CIM_InstRead", 5, true),
	ClassCreation("CIM_ClassCreation", 6, false),
	ClassDeletion("CIM_ClassDeletion", 7, false),
	ClassModification("CIM_ClassModification", 7, false);

	private final String mClassName;
	private final int mOffset;
	private final boolean mInstanceIndication;

	private IndicationType(String className, int offset, boolean instanceIndication) {
		mClassName = className;
		mOffset = offset;
		mInstanceIndication = instanceIndication;
	}

	public String getClassName() {
		return mClassName;
	}

	public int getOffset() {
		return mOffset;
	}

	public boolean isInstanceIndication() {
		return mInstanceIndication;
	}

	/**
	 * The type whose class name equals the given one ignoring case, or null.
	 */
	public static IndicationType getIndicationTypeByClassName(String className) {
		for (IndicationType type : values()) {
			// The first match in declaration order wins. A null name matches nothing and gives
			// null.
			if (type.mClassName.equalsIgnoreCase(className)) {
				return type;
			}
		}
		return null;
	}
}
