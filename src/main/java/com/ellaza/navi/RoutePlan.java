/*
 * Wraps a native route-plan object, held as a long handle, in a Java object that forwards settings
 * and destination edits to static JNI calls. The destinations form one ordered list. Index 0 acts
 * as the start point, the last entry as the end point, and any entries between them as way points.
 * The helpers near the end map way-point index i to destination index i+1. Wrappers built by the
 * public constructors own their handle and release it in finalize, while the private constructor
 * wraps a handle without owning it. Equality and hashing depend only on the handle value.
 */
package com.ellaza.navi;

import com.ellaza.mapdal.Logger;
import com.ellaza.mapdal.PoiFavorite;

/**
 * Wrapper class for the native route plan object
 */
public class RoutePlan {

    /**
     * Plain int codes passed to setRule and returned by getRule; setRule forwards any int without
     * checking it against these values.
     */
    public class Rule {
        public static final int recommended = 0;
        public static final int shortest    = 1;
        public static final int fastest     = 2;
        public static final int economic    = 3;
        public static final int walk        = 4;
    }

    /**
     * Codes returned by verify. Because none (0) is also what verify returns when the handle is
     * zero, a result of 0 alone does not prove the native check ran.
     */
    public class ErrorCode {
        public static final int none                = 0;
        public static final int incomplete          = 1;
        public static final int noRoadAroundStartPoint  = 2;
        public static final int noRoadAroundEndPoint    = 3;
        public static final int noRoadAroundViaPoint    = 4;
        public static final int startEndTooNear         = 5;
        public static final int startViaTooNear         = 6;
        public static final int endStartTooNear         = 7;
        public static final int endViaTooNear           = 8;
        public static final int viaStartTooNear         = 9;
        public static final int viaEndTooNear           = 10;
        public static final int viaViaTooNear           = 11;
    }
    
    /**
     * Native handle, where 0 means there is no native object. The guarded methods then log a
     * warning and return their default instead of calling native code.
     */
    private long mRoutePlan = 0;
    /**
     * Set to true only by the constructors that call nativeCreate, so finalize calls nativeCleanup
     * only on handles this wrapper allocated. Handles passed to the private constructor are never
     * cleaned up here.
     */
    private boolean mCreated = false;//确保后续有释放功能，只释放本对象创建出来的
    
    private static final String TAG = "[RoutePlan]";
    
    private static native long  nativeCreate();
    private static native void  nativeCleanup( long p );
    private static native void  nativeCopy( long p, long objPlan );
    private static native void  nativeSetOrigionOrientation( long p, short direction );
    private static native short nativeGetOrigionOrientation( long p );
    private static native void  nativeSetRule( long p, int rule );
    private static native int   nativeGetRule( long p );
    private static native void  nativeSetAvoidRoadType( long p, int avoidRoadType );
    private static native int   nativeGetAvoidRoadType( long p );
    private static native void  nativeSetUseTmc( long p, boolean use );
    private static native boolean  nativeGetUseTmc( long p );
    private static native int   nativeGetDestinationNum( long p );
    private static native PoiFavorite    nativeGetDestination( long p, int index );
    private static native void  nativeSetDestination( long p, int index, int type, int longitude, int latitude, int displayLongitude, int displayLatitude, String name, String address, String phoneNumber, String regionName, String typeName );
    private static native void  nativeInsertDestination( long p, int index, int type, int longitude, int latitude, int displayLongitude, int displayLatitude, String name, String address, String phoneNumber, String regionName, String typeName );
    private static native void  nativeRemoveDestination( long p, int index );
    private static native void  nativeClearDestination( long p );
    private static native void  nativeSwapDestinations( long p, int index1, int index2 );
    private static native int   nativeVerify( long p, int index );
    private static native String nativeErrCodeToString( int errCode );
    private static native void  nativeUpdateStartPointByGps( long p );
    private static native boolean  nativeSave( long p, String fileName );
    private static native boolean  nativeLoad( long p, String fileName );
    
    /**
     * Get native object, for internal use
     */
    public long getRoutePlan() {
        return mRoutePlan;
    }
    
    @Override
    public int hashCode() {
        // Folds the 64-bit handle into 32 bits by XOR-ing its high and low halves. For example,
        // handle 0x100000002 gives 1 ^ 2 = 3, and 31 * 1 + 3 = 34, which stays consistent with
        // equals comparing handles only.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (mRoutePlan ^ (mRoutePlan >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj )
            return true ;
        if ( obj == null )
            return false ;
        // Comparing getClass means a subclass instance is never equal to a plain RoutePlan, even
        // when both share a handle.
        if ( getClass() != obj.getClass() )
            return false ;
        RoutePlan other = (RoutePlan) obj ;
        // Equality means both wrappers hold the same native handle, such as an owning wrapper and
        // a non-owning one around it. Two separate plans with identical destinations are not
        // equal.
        if ( mRoutePlan != other.mRoutePlan )
            return false ;
        return true ;
    }
    
    @Override
    protected void finalize() throws Throwable {
        try {
            // A zero handle means nothing is left to release.
            if ( mRoutePlan != 0 ) {
                // Only an owning wrapper cleans up. Clearing mCreated and zeroing the handle
                // afterwards makes a repeated call to finalize release nothing a second time.
                if ( mCreated ) {
                    Logger.d( 4, TAG, "[finalize]" );
                    nativeCleanup( mRoutePlan );
                    mCreated = false;
                }
                mRoutePlan = 0;
            }
        } finally {
            // Runs in finally so the superclass finalizer still executes even if nativeCleanup
            // throws.
            super.finalize();
        }
    }

    /**
     * Construct an empty object
     */
    public RoutePlan() {
        // The returned handle is not checked. If it is 0, every guarded method below only logs a
        // warning.
        mRoutePlan = nativeCreate();
        mCreated = true;
    }
    
    /**
     * Copy constructor
     */
    public RoutePlan( RoutePlan copied ) {
        // Allocates a fresh owned handle and then deep-copies into it. A null argument throws
        // NullPointerException at getRoutePlan, and unlike copy(), the source handle is not tested
        // for zero.
        mRoutePlan = nativeCreate();
        nativeCopy( mRoutePlan, copied.getRoutePlan() );
        mCreated = true;
    }
    
    /**
     * Construct from native object, for internal use
     */
    private RoutePlan( long objRoutePlan ) {
        // Wraps an existing handle without taking ownership, so finalize will zero it but never
        // free it.
        mRoutePlan = objRoutePlan;
        mCreated = false;
    }
    
    /**
     * Overwrite this object by RoutePlan object ( deep copy )
     */
    public void copy( RoutePlan rhs ) {
        // A null argument, or one whose handle is 0, only logs a warning and leaves this plan
        // unchanged.
        if ( rhs != null ) {
            Logger.d( 4, TAG, "[copy]" );
            final long objRhs = rhs.getRoutePlan();
        
            // Only the source handle is tested here; this object's own handle is passed to
            // nativeCopy without a check.
            if ( objRhs != 0 )               
                nativeCopy( mRoutePlan, objRhs );
            else
                Logger.w( TAG, "[copy] -> Native Object of Parameter `plan` is NULL!" );
        } else {
            Logger.w( TAG, "[copy] -> Parameter `plan` is null!" );
        }
    }
    
    /**
     * Set origion orientation of car when plan route
     */
    public void setOrigionOrientation( short direction ) {
        // With a zero handle the setter only logs a warning; the other setters below follow the
        // same pattern.
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[setOrigionOrientation] -> orientation = " + direction );
            nativeSetOrigionOrientation( mRoutePlan, direction );
        } else {
            Logger.w( TAG, "[setOrigionOrientation] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    /**
     * Get origion orientation of car when plan route
     */
    public int getOrigionOrientation() {
        // Returns 0 when there is no handle, which cannot be told apart from a real orientation of
        // 0.
        int direction = 0;
        if ( mRoutePlan != 0 ) {
            // The native short is widened to int for the return value.
            direction = nativeGetOrigionOrientation( mRoutePlan );
            Logger.d( 4, TAG, "[getOrigionOrientation] -> orientation = " + direction );
        } else {
            Logger.w( TAG, "[getOrigionOrientation] -> RoutePlan Native Object is NULL!" );
        }
        return direction;
    }
    
    /**
     * Set route plan rule
     */
    public void setRule( int rule ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[setRule] -> rule = " + rule );
            nativeSetRule( mRoutePlan, rule );            
        } else {
            Logger.w( TAG, "[setRule] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    /**
     * Get route plan rule, one of {@link Rule}
     */
    public int getRule() {
        // The fallback 0 equals Rule.recommended, so a wrapper with no handle reports the
        // recommended rule.
        int rule = 0;
        if ( mRoutePlan != 0 ) {
            rule = nativeGetRule( mRoutePlan );
            Logger.d( 4, TAG, "[getRule] -> rule = " + rule );
        } else {
            Logger.w( TAG, "[getRule] -> RoutePlan Native Object is NULL!" );
        }
        return rule;
    }
    
    /**
     * The avoid value is passed through as-is, with no check on the Java side.
     */
    public void setAvoidRoadType( int avoid ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[setAvoidRoadType] -> avoid = " + avoid );
            nativeSetAvoidRoadType( mRoutePlan, avoid );
        } else {
            Logger.w( TAG, "[setAvoidRoadType] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    public void setUseTmc( boolean use ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[setUseTmc] -> use = " + use );
            nativeSetUseTmc( mRoutePlan, use );
        } else {
            Logger.w( TAG, "[setUseTmc] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    public boolean getUseTmc() {
        // Falls back to false when there is no handle.
        boolean use = false;
        if ( mRoutePlan != 0 ) {
            use = nativeGetUseTmc( mRoutePlan );
            Logger.d( 4, TAG, "[getUseTmc] -> use = " + use );
        } else {
            Logger.w( TAG, "[getUseTmc] -> RoutePlan Native Object is NULL!" );
        }
        return use;
    }    
    
    /**
     * Get current type that avoid road
     */
    public int getAvoidRoadType() {
        // Falls back to 0 when there is no handle.
        int type = 0;
        if ( mRoutePlan != 0 ) {
            type = nativeGetAvoidRoadType( mRoutePlan );
            Logger.d( 4, TAG, "[getAvoidRoadType] -> type = " + type );
        } else {
            Logger.w( TAG, "[getAvoidRoadType] -> RoutePlan Native Object is NULL!" );
        }
        return type;
    }
    
    /**
     * Get number of destinations
     */
    public int getDestinationNum() {
        // Returns 0 when there is no handle. The point helpers below then treat the plan as empty,
        // so setStartPoint ends in addDestination, which only logs a warning.
        int number = 0;
        if ( mRoutePlan != 0 ) {
            number = nativeGetDestinationNum( mRoutePlan );
            Logger.d( 4, TAG, "[getDestinationNum] -> number = " + number );
        } else {
            Logger.w( TAG, "[getDestinationNum] -> RoutePlan Native Object is NULL!" );
        }
        return number;
    }
    
    /**
     * Get destination specified by index
     */
    public PoiFavorite getDestination( int index ) {
        // Returns null when there is no handle, so callers must check the result before using it.
        PoiFavorite destination = null;
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[getDestination] -> index = " + index );
            destination = nativeGetDestination( mRoutePlan, index );
        } else {
            Logger.w( TAG, "[getDestination] -> RoutePlan Native Object is NULL!" );
        }
        return destination;
    }
    
    /**
     * Set destination specified by index
     */
    public void setDestination( int index, PoiFavorite destination ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[setDestination] -> index = " + index );
            // Flattens the favorite into primitives and strings: pos becomes longitude and
            // latitude, displayPos becomes the display coordinates. A null destination, pos or
            // displayPos throws NullPointerException, and the index is not range-checked here.
            nativeSetDestination( mRoutePlan, index, destination.type,
                    destination.pos.x, destination.pos.y,
                    destination.displayPos.x, destination.displayPos.y,
                    destination.name, destination.address,
                    destination.phoneNumber, destination.regionName,
                    destination.typeName );
        } else {
            Logger.w( TAG, "[setDestination] -> RoutePlan Native Object is NULL!" );
        }
    }

    /**
     * Insert destination to specified index
     */
    public void insertDestination( int index, PoiFavorite destination ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[insertDestination] -> index = " + index );
            // Uses the same flattening as setDestination; the index goes to native code unchecked.
            nativeInsertDestination( mRoutePlan, index, destination.type,
                    destination.pos.x, destination.pos.y,
                    destination.displayPos.x, destination.displayPos.y,
                    destination.name, destination.address,
                    destination.phoneNumber, destination.regionName,
                    destination.typeName );
        } else {
            Logger.w( TAG, "[insertDestination] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    /**
     * Add destination
     */
    public void addDestination( PoiFavorite destination ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[addDestination]" );            
            // Appends by inserting at the current count. For example, with 2 destinations it
            // inserts at index 2, which makes the new point the last one.
            insertDestination( getDestinationNum(), destination );            
        } else {
            Logger.w( TAG, "[addDestination] -> RoutePlan Native Object is NULL!" );
        }        
    }

    /**
     * Remove destination specified by index
     */
    public void removeDestination( int index ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[removeDestination] -> index = " + index );
            // The index is not range-checked on the Java side.
            nativeRemoveDestination( mRoutePlan, index );
        } else {
            Logger.w( TAG, "[removeDestination] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    /**
     * Clear destinations
     */
    public void clearDestinations() {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[clearDestinations]" );
            nativeClearDestination( mRoutePlan );
        } else {
            Logger.w( TAG, "[clearDestinations] -> RoutePlan Native Object is NULL!" );
        }
    }

    /**
     * Swap two destinations specified by index
     */
    public void swapDestinations( int index1, int index2 ) {
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[swapDestinations] -> index1 = " + index1 + ", index2 = " + index2 );
            // Neither index is range-checked here.
            nativeSwapDestinations( mRoutePlan, index1, index2 );
        } else {
            Logger.w( TAG, "[swapDestinations] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    /**
     * Check whether route plan is valid
     * The parameter is the index of destination that need to verify
     */
    public int verify( int index ) {
        // The index selects which destination to check. The result is meant to be one of the
        // ErrorCode values.
        int errCode = ErrorCode.none;
        if ( mRoutePlan != 0 ) {
            errCode = nativeVerify( mRoutePlan, index );
            Logger.d( 4, TAG, "[verify] ->index = " + index + ", errorCode = " + errCode );
        } else {
            Logger.w( TAG, "[verify] -> RoutePlan Native Object is NULL!" );
        }
        return errCode;
    }
    
    /**
     * Get verify error code's string
     */
    public String errCodeToString( int errCode ) {
        String errStr = null;
        // A handle is required even though nativeErrCodeToString does not take it; with a zero
        // handle the method returns null.
        if ( mRoutePlan != 0 ) {
            errStr = nativeErrCodeToString( errCode );
            Logger.d( 4, TAG, "[errCodeToString] -> errCode = " + errCode + ", errString = " + errStr );
        } else {
            Logger.w( TAG, "[errCodeToString] -> RoutePlan Native Object is NULL!" );
        }
        return errStr;
    }
    
    /**
     * Update the location of start point by GPS device
     */
    public void updateStartPointByGps() {
        // Only the start point's location is replaced from GPS data inside native code; this
        // wrapper passes no coordinates.
        if ( mRoutePlan != 0 ) {
            Logger.d( 4, TAG, "[updateStartPointByGps]" );
            nativeUpdateStartPointByGps( mRoutePlan );
        } else {
            Logger.w( TAG, "[updateStartPointByGps] -> RoutePlan Native Object is NULL!" );
        }
    }
    
    /**
     * Save route plan data
     */
    public boolean save( String fileName ) {
        // Returns false both when the native save fails and when there is no handle.
        boolean ok = false;
        if ( mRoutePlan != 0 ) {
            ok = nativeSave( mRoutePlan, fileName );
            Logger.d( 4, TAG, "[save] -> fileName = " + fileName + ", save " + ok );
        } else {
            Logger.w( TAG, "[save] -> RoutePlan Native Object is NULL!" );
        }
        return ok;
    }
    
    /**
     * Load route plan data from file specified by fileName
     */
    public boolean load( String fileName ) {
        // Returns false both when the native load fails and when there is no handle.
        boolean ok = false;
        if ( mRoutePlan != 0 ) {
            ok = nativeLoad( mRoutePlan, fileName );
            Logger.d( 4, TAG, "[load] -> fileName = " + fileName + ", load " + ok );
        } else {
            Logger.w( TAG, "[load] -> RoutePlan Native Object is NULL!" );
        }
        return ok;
    }
    
    public void setStartPoint( PoiFavorite pos ) {
        Logger.d( 4, TAG, "[setStartPoint]" );
        // On an empty list, appending puts the point at index 0; otherwise index 0 is overwritten.
        // The method never inserts, so an existing start point is replaced rather than pushed
        // back.
        if ( getDestinationNum() == 0 )
            addDestination( pos );
        else
            setDestination( 0, pos );
    }
    
    /**
     * Set end point
     * 
     * @return true if there is a start point, false otherwise
     */
    public boolean setEndPoint( PoiFavorite pos ) {
        boolean ok = true;        
        int pointNumber = getDestinationNum();        
        // With 0 points nothing is stored and the method returns false. With 1 point it appends at
        // index 1. With 2 or more it overwrites the last entry; for example, with 4 points index 3
        // is replaced.
        if ( pointNumber < 1 )
            ok = false;
        else if ( pointNumber == 1 )
            addDestination( pos );
        else    // pointNumber >= 2
            setDestination( pointNumber - 1, pos );
        Logger.d( 4, TAG, "[setEndPoint] -> " + ok );
        return ok;
    }

    /**
     * Add a new way point before the end point
     * 
     * @return true if there is a start point and a end point, false otherwise
     */
    public boolean addWayPoint( PoiFavorite pos ) {
        boolean ok = true;
        int pointNumber = getDestinationNum();
        
        // A way point needs both a start and an end. Inserting at pointNumber - 1 pushes the end
        // back: with 3 points the new one goes to index 2 and the end moves to index 3.
        if ( pointNumber < 2 ) {
            ok = false;
        } else {
            insertDestination( pointNumber - 1, pos );
        }
        Logger.d( 4, TAG, "[addWayPoint] -> " + ok );
        return ok;
    }

    /**
     * Set way point by index, beginning from 0
     * 
     * @return true if success, false otherwise
     */
    public boolean setWayPoint( int index, PoiFavorite pos ) {
        boolean ok = true;
        int pointNumber = getDestinationNum();
        
        // Way point i lives at destination i + 1, so valid i runs from 0 to pointNumber - 3. For
        // example, with 5 destinations, i = 2 is accepted and i = 3 is rejected, which stops the
        // end point from being overwritten.
        if ( index < 0 || pointNumber <= 2 || index > pointNumber - 3 ) {
            ok = false;
        } else {            
            setDestination( index + 1, pos );
        }
        Logger.d( 4, TAG, "[setWayPoint] -> " + ok );
        return ok;
    }

    /**
     * Get number of way point
     */
    public int getWayPointNumber() {
        int number = 0;
        int pointNumber = getDestinationNum();        
        // Counts every entry except the start and the end; fewer than 3 destinations give 0.
        if ( pointNumber > 2 ) {
            number = pointNumber - 2;
        }        
        Logger.d( 4, TAG, "[getWayPointNumber] -> number = " + number );
        return number;
    }
    
    /**
     * Remove way point by index, beginning with 0
     * 
     * @return true if success, false fail
     */
    public boolean removeWayPoint( int index ) {
        boolean ok = true;
        int pointNumber = getDestinationNum();
        
        // Uses the same range as setWayPoint, written as >= pointNumber - 2. For example, with 4
        // destinations only i = 0 and i = 1 are accepted, mapping to destinations 1 and 2.
        if ( index < 0 || pointNumber <= 2 || index >= pointNumber - 2 ) {
            ok = false;
        } else {
            removeDestination( index + 1 );
        }
        Logger.d( 4, TAG, "[removeWayPoint] -> index = " + index + ", " + ok );
        return ok;
    }
    
    /**
     * Remove all way points, reserve start point and end point
     */
    public void removeAllWayPoint() {
        Logger.d( 4, TAG, "[removeAllWayPoint]" );
        int pointNumber = getDestinationNum();
        // With 2 or fewer points there are no way points to remove.
        if ( pointNumber > 2 ) {
            int index = 1;
            // The loop runs pointNumber - 2 times. For example, with 5 destinations it removes
            // index 1 three times, leaving the start at index 0 and the end at index 1.
            int end = pointNumber - 1;
            // each removal shifts the next way point to index 1
            while ( index < end ) {
                removeDestination( 1 );
                index++;
            }
        }
    }
    
    /**
     * Check whether has a start point
     */
    public boolean hasStartPoint() {
        int pointNumber = getDestinationNum();
        Logger.d( 4, TAG, "[hasStartPoint] -> " + ( pointNumber >= 1 ) );
        // A single destination is enough to count as a start point.
        return pointNumber >= 1;
    }
    
    /**
     * Check whether has a destination point( usually the last point )
     */
    public boolean hasDestinationPoint() {
        int pointNumber = getDestinationNum();
        Logger.d( 4, TAG, "[hasDestinationPoint] -> " + ( pointNumber >= 2 ) );
        // At least two entries are required because the last entry only counts as the end point
        // when a start precedes it.
        return pointNumber >= 2;
    }
}
