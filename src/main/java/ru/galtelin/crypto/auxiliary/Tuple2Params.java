/*
 * Holds two untyped values; callers must cast what get_object1 and get_object2 return.
 */
package ru.galtelin.crypto.auxiliary;

public class Tuple2Params {
    private Object _object1 = null;
    private Object _object2 = null;
    
    /**
     * Neither argument is checked for null.
     */
    public Tuple2Params(Object obj1, Object obj2) {
        this._object1 = obj1;
        this._object2 = obj2;
    }
    
    public Object get_object1() {
        return _object1;
    }
    
    public Object get_object2() {
        return _object2;
    }
}
