package com.ws.wbem.examples;

import com.ws.wbem.profiles.common.BaseProvider;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.cim.CIMArgument;
import javax.cim.CIMDataType;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.CIMProperty;
import javax.cim.UnsignedInteger32;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A provider of EX_Fan built on BaseProvider: every operation is passed on to
 * an ExampleProviderImpl. Its main drives it as a CIMOM would.
 */
public class ExampleProvider extends BaseProvider {

	/**
	 * The implementation is set in the constructor, so it is in place before main calls initialize
	 * or any operation.
	 */
	public ExampleProvider() {
		setImplementation(new ExampleProviderImpl());
	}

	public static void main(String[] args)
	throws WBEMException {
		// Keeps BaseProvider's log lines of each call off the console.
		Logger.getLogger("com.ws.wbem.jserver").setLevel(Level.WARNING);

		ExampleProvider provider = new ExampleProvider();

		// Neither BaseProvider nor the implementation uses the handle itself,
		// so null will do outside a CIMOM.
		provider.initialize(null);

		// Host and keys are left out, since an enumeration needs only the class and namespace.
		CIMObjectPath fans = new CIMObjectPath("EX_Fan", "root/example");

		printAll(provider, fans);

		CIMObjectPath fan1 = fan("fan1");

		// Speed goes as a UINT32 argument, and the implementation answers with 0 once it finds it.
		Object result = provider.invokeMethod(fan1, "SetSpeed",
				new CIMArgument<?>[] { new CIMArgument<UnsignedInteger32>("Speed",
						CIMDataType.UINT32_T, new UnsignedInteger32(1500)) },
				new CIMArgument<?>[0]);
		System.out.println("invokeMethod SetSpeed(1500): " + result);
		System.out.println("getInstance: " + provider.getInstance(fan1, null));

		// Only Speed is read from this instance, and its path must carry fan2's Name key.
		provider.modifyInstance(new CIMInstance(fan("fan2"), new CIMProperty<?>[] {
				new CIMProperty<UnsignedInteger32>("Speed", CIMDataType.UINT32_T,
						new UnsignedInteger32(3000), false) }), null);
		System.out.println("modifyInstance fan2 Speed=3000, deleteInstance fan3");
		// This leaves fan1 at 1500 and fan2 at 3000 for the second listing.
		provider.deleteInstance(fan("fan3"));
		printAll(provider, fans);

		CIMInstance filter = new CIMInstance(
				new CIMObjectPath("CIM_IndicationFilter", "interop"),
				new CIMProperty<?>[] { new CIMProperty<String>("Query", CIMDataType.STRING_T,
						"SELECT * FROM CIM_InstModification WHERE SourceInstance ISA EX_Fan",
						false) });
		// The same filter is activated twice and then deactivated twice, to show which of these
		// calls reach processIndicationFilter.
		for (int i = 1; i <= 2; i++) {
			System.out.println("activateFilter #" + i);
			provider.activateFilter(filter, null, null);
		}
		for (int i = 1; i <= 2; i++) {
			System.out.println("deActivateFilter #" + i);
			provider.deActivateFilter(filter, null, null);
		}

		provider.close();
	}

	/**
	 * The path of the named fan.
	 */
	private static CIMObjectPath fan(String name) {
		return new CIMObjectPath(null, null, null, "root/example", "EX_Fan",
				new CIMProperty<?>[] {
					new CIMProperty<String>("Name", CIMDataType.STRING_T, name, true) });
	}

	/**
	 * Prints every instance that enumerateInstances returns.
	 */
	private static void printAll(ExampleProvider provider, CIMObjectPath op)
	throws WBEMException {
		// Filled on a thread of BaseProvider's pool; hasNext() waits for it.
		CloseableIterator<CIMInstance> iter =
				provider.enumerateInstances(op, null, null, null, false);
		while (iter.hasNext()) {
			System.out.println("enumerateInstances: " + iter.next());
		}
	}
}
