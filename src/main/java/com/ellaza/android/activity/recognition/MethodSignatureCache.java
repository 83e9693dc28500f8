package com.ellaza.android.activity.recognition;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 根据"类名~方法名~参数类型~"签名的摘要查找方法对应的名称，查不到时返回原名称。
 */
public final class MethodSignatureCache {

    /**
     * Hashing algorithm to use.
     */
    private static String hashAlgorithm = "SHA-512";

    /**
     * <code>MessageDigest</code> instance for calculating hashes.
     */
    private static MessageDigest digest;

    /**
     * Register of method signature hashes and their scrambled names.
     */
    private static Hashtable digestIndex;

    /**
     * Separator placed between the parts of a method signature.
     */
    private static String separator = "~";

    /**
     * <code>Map</code> of method signatures to their resolved names
     * (empty string if none was found).
     */
    private static Hashtable resolvedCache;

    /**
     * <code>Map</code> of class names to the names of their supertypes.
     */
    private static Hashtable supertypeCache;

    /**
     * <code>Map</code> of primitive types to JVM signature strings.
     */
    private static Hashtable primitiveCodes;

    /**
     * Initializes the <code>MessageDigest</code> instance and the caches.
     * Nothing is initialized if the digest is not available.
     */
    static {
        // If either class or the SHA-512 digest is missing, the exception is swallowed and digest
        // stays null. resolveName then returns every name unchanged.
        try {
            Class.forName("java.security.MessageDigest");
            Class.forName("java.math.BigInteger");
            // All tables are created only after the digest exists, so the digest == null check in
            // resolveName also covers them being null.
            digest = MessageDigest.getInstance(hashAlgorithm);
            digestIndex = new Hashtable();
            primitiveCodes = new Hashtable();
            // Primitive parameters use JVM descriptor letters. Other types use getName with '/' in
            // place of '.', for example "java/lang/String" or "[Ljava/lang/String;".
            primitiveCodes.put(byte.class, "B");
            primitiveCodes.put(boolean.class, "Z");
            primitiveCodes.put(short.class, "S");
            primitiveCodes.put(char.class, "C");
            primitiveCodes.put(int.class, "I");
            primitiveCodes.put(long.class, "J");
            primitiveCodes.put(float.class, "F");
            primitiveCodes.put(double.class, "D");
            resolvedCache = new Hashtable();
            supertypeCache = new Hashtable();
        } catch (Exception e) {
            // don't support message digest
        }
    }

    /**
     * Resolves the name registered for the given method of a class or of one
     * of its supertypes; returns the given name if none is registered.
     */
    public static String resolveName(String name, Class cls, Class[] methodCls){
        if (digest == null || cls == null) { return name; }
        try {
            String clsName = cls.getName();
            clsName = clsName.replace('.', '/');
            StringBuffer buf = new StringBuffer();
            // Example: name "run" with (int, String) gives "~run~I~java/lang/String~", and with no
            // parameters just "~run~". The class name is prefixed later, as in "com/x/A~run~I~".
            buf.append(separator).append(name).append(separator);
            if (methodCls != null && methodCls.length > 0)
                for(int i=0; i< methodCls.length ;i++){
                    Class cc = methodCls[i];
                    if(primitiveCodes.containsKey(cc)){
                        buf.append(primitiveCodes.get(cc));
                    }else{
                        String s = cc.getName();
                        buf.append(s.replace('.', '/'));
                    }
                    buf.append(separator);
                }
            String methodSig = buf.toString();
            String result = null;

            // Is returned name in the cache?
            result = MethodSignatureCache.lookupName(clsName + methodSig);
            if (result != null) { return (result); }

            // Check if the method is an inherited method
            result = MethodSignatureCache.findInSupertypes(cls, methodSig);
            if (result != null) { return (result); }

            // No valid name cached, return original
            return (name);
        } catch (Throwable t) {
            // A problem occurred, return original
            return (name);
        }
    }

    /**
     * Returns a name that has been resolved for a method signature hash.
     * The registered name is stored scrambled and is unscrambled here.
     *
     * @param name String the signature to lookup
     * @return String the resolved name, or <code>null</code>
     */
    private static String lookupName(String name) {

        String result;
        if( (result = (String)resolvedCache.get(name)) == null &&
                result != "") {
            digest.reset();
            digest.update(name.getBytes());
            // The key is a signed BigInteger of the 64 digest bytes, so digestIndex keys must be
            // built the same way to compare equal.
            BigInteger s = new BigInteger(digest.digest());
            result = (String) digestIndex.get(s);
            if(result != null) {
                // The registered text is XOR-masked with a mask derived from this exact signature.
                // The same stored text therefore yields a different name under a different
                // signature.
                result = scramble(name, result);
                resolvedCache.put(name, result);
            } else {
                // Cache unknown signatures as empty so that they won't be
                // checked again
                resolvedCache.put(name, "");
            }
        }
        // The "" literal is interned, so the miss marker stored above is the same instance and the
        // reference test matches it.
        if(result == "") {
            return null;
        } else {
            return result;
        }
    }

    /**
     * XORs the key with the digest of the target and the algorithm name.
     *
     * @param target String the text whose digest is used as cypher
     * @param key String the text to scramble
     *
     * @return String the scrambled text
     */
    private static String scramble(String target, String key) {
        // The digest is shared with lookupName, so it is reset before and read out after each use.
        digest.reset();
        StringBuffer scrambledKey = new StringBuffer();
        // The mask is the digest of the signature followed by the algorithm name. XOR is its own
        // inverse, so one call both scrambles and unscrambles.
        scrambledKey.append(target).append(hashAlgorithm);
        digest.update(scrambledKey.toString().getBytes());
        byte[] scramble = digest.digest();
        char[] result = key.toCharArray();
        StringBuffer returnValue = new StringBuffer(result.length);
        for(int i = 0; i < result.length; i++) {
            char curr = result[i];
            int mask;
            // Both branches pick byte i % 64. Character 70 of a long key reuses mask byte 6.
            if(i < (scramble.length -1 )) {
                mask = scramble[i];
            } else {
                mask = scramble[i % scramble.length];
            }
            // A negative mask byte sign-extends, so the high byte of the char flips too. Example:
            // 'a' (0x61) with mask 0x05 becomes 'd' (0x64).
            curr = (char)(curr ^ (char)mask);
            returnValue.append(curr);
        }
        return returnValue.toString();
    }

    /**
     * Returns names in the supertype hierarchy that resolve to a method
     * signature.
     *
     * @param target Class reference to the object we are checking
     * @param methodSig String method signature without the class name
     *
     * @return String resolved name. Returns <code>null</code> if not
     */
    private static String findInSupertypes(Class target, String methodSig) {
        Class cls = target;
        String clsName = target.getName();
        Vector list;

        // The list is built once per class and kept for later calls. Keys are dotted class names,
        // while entries use '/'.
        if( (list = (Vector)supertypeCache.get(clsName)) == null) {
            list = new Vector();
            collectSupertypes(cls, list, new Hashtable());
            supertypeCache.put(clsName, list);
        }
        int listSize = list.size();
        // Entries are tried in collection order and the first resolved name wins.
        for(int i = 0; i < listSize; i++) {
            String clazz = (String)list.elementAt(i);
            String name;
            if( (name = lookupName(clazz + methodSig)) != null) {
                return name;
            }
        }

        // No name found to resolve method signature
        return null;
    }

    /**
     * Adds any parent classes or interfaces to a <code>Vector</code>.
     * This method calls itself recursively until an aggregate list of all
     * classes and interfaces in that type's inheritance hierarchy is
     * complete.
     * The <code>Vector</code> will hold the class names of each entry, with
     * no duplicate class entries.
     *
     * @param cls <code>Class</code> to collect supertypes for
     * @param list <code>Vector</code> of collected types (output)
     * @param added <code>Hashtable</code> of classes already collected
     */
    private static void collectSupertypes(Class cls, Vector list,
                                          Hashtable added) {
        // The target class itself is never added. The added map keeps an interface reached through
        // several paths from appearing twice.
        Class superClass = cls.getSuperclass();
        Class[] interfaceList;
        int interfaceListSize;

        String tmp;
        if((superClass != null) && (added.containsKey(superClass) == false)) {
            tmp = superClass.getName();
            tmp = tmp.replace('.', '/');
            list.addElement(tmp);
            added.put(superClass, superClass);
            collectSupertypes(superClass, list, added);
        }

        // Check interfaces, even if there is no superclass
        interfaceList = cls.getInterfaces();
        interfaceListSize = interfaceList.length;

        for(int i = 0; i < interfaceListSize; i++) {
            Class iface = interfaceList[i];
            if(added.containsKey(iface) == false) {
                tmp = iface.getName();
                tmp = tmp.replace('.', '/');
                list.addElement(tmp);
                added.put(iface, iface);
                collectSupertypes(iface, list, added);
            }
        }
    }
}
