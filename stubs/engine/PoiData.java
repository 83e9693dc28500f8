/* Stand-in for the engine's map data: reads the POI type tree and the POIs of stubs/poi_data.txt. */
package engine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PoiData {
    public static final class Type {
        public int parent, typeCode;
        public String name;
    }

    public static final class Poi {
        public String name, address, initials;
        public int typeCode, x, y;
    }

    public static final List<Type> TYPES;
    public static final List<Poi> POIS;

    static {
        List<Type> types = new ArrayList<>();
        List<Poi> pois = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                PoiData.class.getClassLoader().getResourceAsStream("poi_data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (f[0].equals("type")) {
                    Type t = new Type();
                    t.parent = Integer.parseInt(f[1]);
                    t.typeCode = Integer.parseInt(f[2]);
                    t.name = f[3];
                    types.add(t);
                } else if (f[0].equals("poi")) {
                    Poi p = new Poi();
                    p.name = f[1];
                    p.address = f[2];
                    p.initials = f[3];
                    p.typeCode = Integer.parseInt(f[4]);
                    p.x = Integer.parseInt(f[5]);
                    p.y = Integer.parseInt(f[6]);
                    pois.add(p);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("poi_data.txt unreadable", e);
        }
        TYPES = Collections.unmodifiableList(types);
        POIS = Collections.unmodifiableList(pois);
    }

    private PoiData() {
    }

    /** Metres between two points given in 1e-5 degrees (flat-earth approximation, fine at city scale). */
    public static double distance(int x1, int y1, int x2, int y2) {
        double dy = (y1 - y2) * 1.1132;
        double dx = (x1 - x2) * 1.1132 * Math.cos(Math.toRadians((y1 + y2) / 2e5));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Whether the POI's type is typeCode or lies under it in the type tree. */
    public static boolean isOfType(Poi p, int typeCode) {
        for (int i = indexOfCode(p.typeCode); i >= 0; i = TYPES.get(i).parent) {
            if (TYPES.get(i).typeCode == typeCode) {
                return true;
            }
        }
        return false;
    }

    /** Index of the type node with this code, or -1. */
    public static int indexOfCode(int typeCode) {
        for (int i = 0; i < TYPES.size(); i++) {
            if (TYPES.get(i).typeCode == typeCode) {
                return i;
            }
        }
        return -1;
    }
}
