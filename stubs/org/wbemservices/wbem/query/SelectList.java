/*
 * Stand-in for the org.wbemservices query parser: the property list of a SELECT clause.
 */
package org.wbemservices.wbem.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.cim.CIMInstance;
import javax.cim.CIMProperty;

public class SelectList {
    private final List<String> mNames;

    /** The names as written, a name possibly dotted like SourceInstance.Name; null for *. */
    SelectList(List<String> names) {
        mNames = null == names ? null : Collections.unmodifiableList(new ArrayList<String>(names));
    }

    /**
     * A new instance with the object path of ci and only the selected properties, or ci itself
     * for *. A dotted name keeps its top-level property, whose embedded instance is reduced to
     * the selected parts.
     */
    public CIMInstance apply(CIMInstance ci) {
        return null == mNames ? ci : select(ci, mNames);
    }

    private static CIMInstance select(CIMInstance ci, List<String> names) {
        // top-level name (lower case) -> selected sub-names, or null when the whole property is selected
        Map<String, List<String>> tops = new LinkedHashMap<String, List<String>>();
        for (String name : names) {
            int dot = name.indexOf('.');
            String top = (dot < 0 ? name : name.substring(0, dot)).toLowerCase();
            if (dot < 0) {
                tops.put(top, null);
            } else if (!tops.containsKey(top)) {
                tops.put(top, new ArrayList<String>());
            }
            if (dot >= 0 && null != tops.get(top)) {
                tops.get(top).add(name.substring(dot + 1));
            }
        }
        List<CIMProperty<?>> props = new ArrayList<CIMProperty<?>>();
        for (Map.Entry<String, List<String>> e : tops.entrySet()) {
            CIMProperty<?> p = ci.getProperty(e.getKey());
            if (null == p) {
                continue;
            }
            if (null == e.getValue()) {
                props.add(p);
            } else if (p.getValue() instanceof CIMInstance) {
                CIMInstance inner = select((CIMInstance) p.getValue(), e.getValue());
                props.add(new CIMProperty<CIMInstance>(p.getName(), p.getDataType(), inner, p.isKey()));
            }
        }
        return new CIMInstance(ci.getObjectPath(), props.toArray(new CIMProperty<?>[props.size()]));
    }

    @Override
    public String toString() {
        return null == mNames ? "*" : String.join(", ", mNames);
    }
}
