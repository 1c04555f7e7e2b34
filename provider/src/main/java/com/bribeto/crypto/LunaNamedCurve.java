package com.bribeto.crypto;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import sun.security.util.DerOutputStream;
import sun.security.util.ObjectIdentifier;

/**
 * This class represents a named elliptic curve, by defining the necessary parameters.
 *
 */
public final class LunaNamedCurve extends ECParameterSpec {

    /* name; used for lookup */
    private final String name;

    /* well known OID */
    private final ObjectIdentifier oid;

    /* encoded OID */
    private final byte[] encoded;

    /**
     * Construct a LunaNamedCurve from the specified parameters.
     *
     * @param name the well known name
     * @param oid the well known OID
     * @param params the EC parameters
     */
    private LunaNamedCurve(String name, ObjectIdentifier oid, EllipticCurve params,
            ECPoint g, BigInteger n, int h) throws IOException {
        super(params, g, n, h);
        this.name = name;
        this.oid = oid;
        DerOutputStream out = new DerOutputStream();
        out.putOID(oid);
        encoded = out.toByteArray();
    }

    /**
     * Return the encoded parameters.
     */
    byte[] getEncoded() {
        return encoded.clone();
    }

    /**
     * Return the ObjectIdentifier.
     */
    public ObjectIdentifier getObjectIdentifier() {
        return oid;
    }

    /**
     * Return the well known name.
     */
    public String getName() {
        return name;
    }

    /**
     * Return a String representation of this curve.
     */
    public String toString() {
        return name + " (" + oid + ")";
    }

    /**
     * Compare this named curve to the curve specified in params. It returns
     * true if the two specs are equal in all fields except the name.
     */
    public boolean matches(ECParameterSpec params) {
        if (getCurve().getA().equals(params.getCurve().getA())
                && getCurve().getB().equals(params.getCurve().getB())
                && getCurve().getField().equals(params.getCurve().getField())
                && getGenerator().equals(params.getGenerator())
                && getOrder().equals(params.getOrder())
                && getCofactor() == params.getCofactor()) {
            return true;
        } else {
            return false;
        }
    }

    // well known OID and name (or alias) Maps
    private static final Map<String, LunaNamedCurve> oidMap = new LinkedHashMap<>();
    private static final Map<String, LunaNamedCurve> nameMap = new HashMap<>();
    private static final Map<Integer, LunaNamedCurve> lengthMap = new HashMap<>();
    private static final Map<Integer, LunaNamedCurve> idMap = new HashMap<>();

    // standard NamedCurves we support
    static {
        setupmaps();
    }

    /**
     * Try to lookup the specified curve by its well known OID.
     *
     * @return the spec or null if unknown
     */
    static ECParameterSpec getECParameterSpec(ObjectIdentifier oid) {
        return getECParameterSpec(oid.toString());
    }

    /**
     * Try to lookup the specified curve by its well known OID or
     * name (or alias).
     *
     * @return the spec or null if unknown
     */
    public static ECParameterSpec getECParameterSpec(String oidOrName) {
        LunaNamedCurve spec = oidMap.get(oidOrName);
        if (spec != null) {
            return spec;
        } else {
            return nameMap.get(oidOrName);
        }
    }

    /**
     * Try to lookup the specified curve by its field length.
     *
     * @return the spec or null if unknown
     */
    public static ECParameterSpec getECParameterSpec(int fieldSize) {
        return lengthMap.get(fieldSize);
    }

    public static LunaNamedCurve getECParameterSpecById(int curveId) {
        return idMap.get(curveId);
    }

    /**
     * Return the NamedCurve for the specified spec. This method
     * returns null if the spec has not been recognized.
     */
    public static LunaNamedCurve getNamedCurve(ECParameterSpec spec) {
        if ((spec instanceof LunaNamedCurve) || (spec == null)) {
            return (LunaNamedCurve) spec;
        }
        for (LunaNamedCurve namedCurve : knownECParameterSpecs()) {
            if (namedCurve.matches(spec)) {
                return namedCurve;
            }
        }

        return null;
    }

    /**
     * Return a Collection of all available LunaNamedCurve objects.
     */
    public static Collection<LunaNamedCurve> knownECParameterSpecs() {
        return Collections.unmodifiableCollection(oidMap.values());
    }

    /**
     * Define a new NamedCurve and add it to the Maps.
     */
    private static void add(
            String[] names,
            int curveId,
            String oid,
            LunaECType type,
            String field,
            String a,
            String b,
            String x,
            String y,
            String n,
            int h) {
        BigInteger f = LunaECUtils.bi(field);
        ECField f2;
        if ((type == LunaECType.P) || (type == LunaECType.PD)) {
            f2 = new ECFieldFp(f);
        } else if ((type == LunaECType.B) || (type == LunaECType.BD)) {
            f2 = new ECFieldF2m(f.bitLength() - 1, f);
        } else {
            throw new LunaException("Invalid type: " + type.getId());
        }

        java.security.spec.EllipticCurve ec = new EllipticCurve(f2, LunaECUtils.bi(a), LunaECUtils.bi(b), null);
        java.security.spec.ECPoint g = new ECPoint(LunaECUtils.bi(x), LunaECUtils.bi(y));

        try {
            ObjectIdentifier oid2 = ObjectIdentifier.of(oid);
            LunaNamedCurve params = new LunaNamedCurve(names[0], oid2, ec, g, LunaECUtils.bi(n), h);
            oidMap.put(oid, params);
            idMap.put(curveId, params);
            for (String name : names) {
                nameMap.put(name, params);
            }
            int fieldSize = f2.getFieldSize();
            // default curves replace an existing entry for the field size, others only fill a free slot
            if ((type == LunaECType.PD || type == LunaECType.BD) || lengthMap.get(fieldSize) == null) {
                lengthMap.put(fieldSize, params);
            }
        } catch (IOException e) {
            throw new LunaException("Internal error", e);
        }
    }

    private static void setupmaps() {
        for (LunaECCurve curve : LunaECCurve.values()) {
            try{
                add(curve.getAllNames(),curve.getCurveId(),curve.getSOid(), curve.getType(), curve.getField(),curve.getA(), curve.getB(),curve.getX(),curve.getY(),curve.getN(), curve.getH());
            }catch(Exception ex){
              // skip curves that cannot be set up
            }
        }

    }
}
