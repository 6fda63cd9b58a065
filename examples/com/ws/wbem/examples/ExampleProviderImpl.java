package com.ws.wbem.examples;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.profiles.common.BaseCommon;
import com.ws.wbem.profiles.common.BaseProviderImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.WBEMException;

/**
 * The implementation of ExampleProvider: a few fans kept in memory, each an
 * instance of EX_Fan keyed by Name, with a Speed and a SetSpeed(Speed) method.
 */
public class ExampleProviderImpl
extends BaseProviderImpl<ExampleProviderImpl.Fan, ExampleProviderImpl.FanSelection> {

	/** One fan: the state of the resource, apart from its CIM form. */
	public static class Fan extends BaseCommon {
		/**
		 * The map key, never changed. Here mSpeed is changed only inside synchronized methods.
		 */
		final String mName;
		long mSpeed;

		Fan(String name, long speed) {
			mName = name;
			mSpeed = speed;
		}
	}

	/** Narrows an enumeration to the fans running at least this fast. */
	public static class FanSelection extends BaseCommon {
		/**
		 * Inclusive: a fan at exactly mMinSpeed is selected.
		 */
		final long mMinSpeed;

		public FanSelection(long minSpeed) {
			mMinSpeed = minSpeed;
		}
	}

	/** The fans by name. */
	private final Map<String, Fan> mFans = new LinkedHashMap<String, Fan>();

	/**
	 * LinkedHashMap keeps insertion order, so enumerations list fan1, fan2 and fan3 in that order.
	 */
	public ExampleProviderImpl() {
		mFans.put("fan1", new Fan("fan1", 1200));
		mFans.put("fan2", new Fan("fan2", 2400));
		mFans.put("fan3", new Fan("fan3", 800));
	}

	@Override
	public synchronized void deleteInstance(CIMObjectPath op)
	throws WBEMException {
		// find throws CIM_ERR_NOT_FOUND for an unknown name, so a second delete of the same fan
		// fails.
		mFans.remove(find(op).mName);
	}

	/**
	 * Adds every fan matching t (same name) and v (fast enough); BaseProvider
	 * passes null for both, so it gets them all.
	 */
	@Override
	public void enumerate(CloseableAddableIterator<CIMInstance> iter,
			CIMObjectPath op, String[] propertyList, String queryLang,
			String query, boolean deepInheritance, boolean objectPathsOnly,
			Fan t, FanSelection v)
	throws WBEMException {
		// The walk holds the lock of the changing methods, because a removal during it would throw
		// ConcurrentModificationException. done() is called outside the lock.
		synchronized (this) {
			for (Fan fan : mFans.values()) {
				if (((null == t) || t.mName.equals(fan.mName))
						&& ((null == v) || (fan.mSpeed >= v.mMinSpeed))) {
					CIMInstance instance = toInstance(op, fan);
					// With objectPathsOnly, the instance carries only its path and no properties.
					iter.add(objectPathsOnly
							? new CIMInstance(instance.getObjectPath(), null)
							: instance.filterProperties(propertyList));
				}
			}
		}
		// Without done() the reader's hasNext() would wait for ever.
		iter.done();
	}

	@Override
	public synchronized CIMInstance getInstance(CIMObjectPath op, String[] propertyList)
	throws WBEMException {
		return toInstance(op, find(op)).filterProperties(propertyList);
	}

	/**
	 * SetSpeed(Speed) sets the fan's speed and returns 0.
	 */
	@Override
	public synchronized Object invokeMethod(CIMObjectPath op, String methodName,
			CIMArgument<?>[] inArguments, CIMArgument<?>[] outArguments)
	throws WBEMException {
		// The name is checked before the fan, so an unknown method reports
		// CIM_ERR_METHOD_NOT_FOUND even for an unknown fan.
		if (!"SetSpeed".equalsIgnoreCase(methodName)) {
			throw new WBEMException(WBEMException.CIM_ERR_METHOD_NOT_FOUND, methodName);
		}
		Fan fan = find(op);
		// The first argument named Speed, in any case, is taken and the rest are ignored.
		for (CIMArgument<?> arg : inArguments) {
			if ("Speed".equalsIgnoreCase(arg.getName())) {
				// A UINT32 value is at most 4294967295, which fits a long.
				fan.mSpeed = ((Number) arg.getValue()).longValue();
				return new UnsignedInteger32(0);
			}
		}
		throw new WBEMException(WBEMException.CIM_ERR_INVALID_PARAMETER, "Speed");
	}

	@Override
	public synchronized void modifyInstance(CIMInstance instance, String[] propertyList)
	throws WBEMException {
		// Only a numeric Speed is taken. Other properties and propertyList are not read, and the
		// fan is looked up only when Speed is a number.
		Object speed = instance.getPropertyValue("Speed");
		if (speed instanceof Number) {
			find(instance.getObjectPath()).mSpeed = ((Number) speed).longValue();
		}
	}

	/** Shows what BaseProvider passes on: only a query's first activation and last deactivation. */
	@Override
	public void processIndicationFilter(String query, boolean activate) {
		// Not synchronized, because it reads no fan state.
		System.out.println("processIndicationFilter(\"" + query + "\", " + activate + ")");
	}

	/**
	 * Finds the fan named by the path's Name key.
	 */
	private Fan find(CIMObjectPath op)
	throws WBEMException {
		CIMProperty<?> key = op.getKey("Name");
		// The key's value is used as the map key, so only a String Name matches. A path without
		// Name gives CIM_ERR_NOT_FOUND.
		Fan fan = (null == key) ? null : mFans.get(key.getValue());
		if (null == fan) {
			throw new WBEMException(WBEMException.CIM_ERR_NOT_FOUND, op.toString());
		}
		return fan;
	}

	/**
	 * The CIM form of a fan, in the class and namespace of the given path.
	 */
	private static CIMInstance toInstance(CIMObjectPath op, Fan fan) {
		CIMProperty<?> name = new CIMProperty<String>("Name", CIMDataType.STRING_T, fan.mName, true);
		// Class and namespace come from the request path, so the instance answers under whatever
		// it was asked for.
		CIMObjectPath path = new CIMObjectPath(null, null, null, op.getNamespace(),
				op.getObjectName(), new CIMProperty<?>[] { name });
		// UnsignedInteger32 takes only 0 to 4294967295, so mSpeed must stay in that range.
		return new CIMInstance(path, new CIMProperty<?>[] { name,
				new CIMProperty<UnsignedInteger32>("Speed", CIMDataType.UINT32_T,
						new UnsignedInteger32(fan.mSpeed), false) });
	}
}
