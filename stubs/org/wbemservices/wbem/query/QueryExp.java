/*
 * Stand-in for the org.wbemservices query parser: a WHERE condition evaluated against an instance.
 */
package org.wbemservices.wbem.query;

import java.math.BigDecimal;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

public abstract class QueryExp {

    /** Whether the instance satisfies this condition. */
    public abstract boolean apply(CIMInstance ci) throws WBEMException;

    /**
     * The class of an ISA test on the named property that the whole condition requires (alone or
     * joined by AND), or null.
     */
    public String getIsaClassName(String name) {
        return null;
    }

    /** The value of a possibly dotted property name, resolved through embedded instances. */
    static Object resolve(CIMInstance ci, String name) {
        Object cur = ci;
        for (String part : name.split("\\.")) {
            if (!(cur instanceof CIMInstance)) {
                return null;
            }
            cur = ((CIMInstance) cur).getPropertyValue(part);
        }
        return cur;
    }

    static final class And extends QueryExp {
        private final QueryExp mLeft, mRight;

        And(QueryExp left, QueryExp right) {
            mLeft = left;
            mRight = right;
        }

        @Override
        public boolean apply(CIMInstance ci) throws WBEMException {
            return mLeft.apply(ci) && mRight.apply(ci);
        }

        @Override
        public String getIsaClassName(String name) {
            String left = mLeft.getIsaClassName(name);
            return null != left ? left : mRight.getIsaClassName(name);
        }

        @Override
        public String toString() {
            return "(" + mLeft + " AND " + mRight + ")";
        }
    }

    static final class Or extends QueryExp {
        private final QueryExp mLeft, mRight;

        Or(QueryExp left, QueryExp right) {
            mLeft = left;
            mRight = right;
        }

        @Override
        public boolean apply(CIMInstance ci) throws WBEMException {
            return mLeft.apply(ci) || mRight.apply(ci);
        }

        @Override
        public String toString() {
            return "(" + mLeft + " OR " + mRight + ")";
        }
    }

    static final class Not extends QueryExp {
        private final QueryExp mExp;

        Not(QueryExp exp) {
            mExp = exp;
        }

        @Override
        public boolean apply(CIMInstance ci) throws WBEMException {
            return !mExp.apply(ci);
        }

        @Override
        public String toString() {
            return "NOT (" + mExp + ")";
        }
    }

    /** name ISA ClassName: the property holds an embedded instance of that class. */
    static final class IsA extends QueryExp {
        private final String mName, mClassName;

        IsA(String name, String className) {
            mName = name;
            mClassName = className;
        }

        @Override
        public boolean apply(CIMInstance ci) {
            Object v = resolve(ci, mName);
            return v instanceof CIMInstance && mClassName.equalsIgnoreCase(((CIMInstance) v).getClassName());
        }

        @Override
        public String getIsaClassName(String name) {
            return mName.equalsIgnoreCase(name) ? mClassName : null;
        }

        @Override
        public String toString() {
            return mName + " ISA " + mClassName;
        }
    }

    /** name op literal, where the literal is a BigDecimal, String or Boolean. */
    static final class Compare extends QueryExp {
        private final String mName, mOp;
        private final Object mLiteral;

        Compare(String name, String op, Object literal) {
            mName = name;
            mOp = "!=".equals(op) ? "<>" : op;
            mLiteral = literal;
        }

        @Override
        public boolean apply(CIMInstance ci) {
            Object v = resolve(ci, mName);
            int c;
            if (mLiteral instanceof BigDecimal && v instanceof Number) {
                try {
                    c = new BigDecimal(v.toString()).compareTo((BigDecimal) mLiteral);
                } catch (NumberFormatException e) {
                    return false;
                }
            } else if (mLiteral instanceof String && v instanceof String) {
                c = ((String) v).compareTo((String) mLiteral);
            } else if (mLiteral instanceof Boolean && v instanceof Boolean
                    && ("=".equals(mOp) || "<>".equals(mOp))) {
                c = mLiteral.equals(v) ? 0 : 1;
            } else {
                return false;
            }
            switch (mOp) {
                case "=": return c == 0;
                case "<>": return c != 0;
                case "<": return c < 0;
                case ">": return c > 0;
                case "<=": return c <= 0;
                default: return c >= 0;
            }
        }

        @Override
        public String toString() {
            String lit;
            if (mLiteral instanceof String) {
                String q = ((String) mLiteral).indexOf('\'') < 0 ? "'" : "\"";
                lit = q + mLiteral + q;
            } else {
                lit = mLiteral instanceof Boolean ? mLiteral.toString().toUpperCase() : mLiteral.toString();
            }
            return mName + " " + mOp + " " + lit;
        }
    }
}
