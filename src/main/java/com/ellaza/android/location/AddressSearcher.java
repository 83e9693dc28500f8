/*
 * Looks up addresses over HTTP in three ways: around a point, by keyword, and by keyword within a
 * bounding box. GeoUtils parses each response into android.location.Address lists. The
 * context-taking constructor runs onCreate, which fills the static AppVerifier fields from this
 * app's package name and signing-certificate digest. While AppVerifier.b is false, every search
 * method returns an empty list without sending a request. Because those fields are static, the
 * result is shared by all instances in the process. Each search builds its URL with a
 * StringBuilder, sends it through HttpRequest.execute, and copies any parsed results into a fresh
 * list, so callers never receive null.
 */
package com.ellaza.android.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressSearcher {

	/**
	 * Both fields stay null when the no-argument constructor is used; context goes to every
	 * HttpRequest and locale to the GeoUtils parsers.
	 */
	private Context context;
	private Locale locale;
	
	/**
	 * URL-encoded into the keyword search URL just before the page index.
	 */
	private static final String USER = "";
	
	public AddressSearcher() {
		
	}
	
	public AddressSearcher(Context context, Locale locale) {
		this.context = context;
		this.locale = locale;
		
		// Skipped once AppVerifier.b is already true, for example after an earlier instance set
		// it, because the fields are static.
		if (!AppVerifier.b) {
			onCreate(context);
		}
	}
    
    private void onCreate(Context context) {
        final Context ctx = context;
        final PackageManager packageManager = ctx.getPackageManager();
        
        // The package name must be stored first: the next two lines read AppVerifier.e, and b is
        // derived last from d.
        AppVerifier.e = ctx.getPackageName();
        AppVerifier.d = AppVerifier.a(packageManager, AppVerifier.e);
        AppVerifier.c = getSignatureDigest(packageManager, AppVerifier.e);
        AppVerifier.b = AppVerifier.a(AppVerifier.d);
    }
	
	
	/**
	 * 根据经纬度搜索最近的地址列表
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @param radius 半径 meters
	 * @return List<Address>，如果搜索不到则返回一个空的列表，不会返回null
	 */
	public final List<Address> searchNearby(double longitude, double latitude, int radius) {
		// Returned as is when the check flag is false or radius is 0, giving an empty list rather
		// than null.
		List<Address> searchAddress = new ArrayList<Address>();
		
		if (!AppVerifier.b) {
			return searchAddress;
		}
		if (radius != 0) {
			StringBuilder url = new StringBuilder();
			url.append(decodeString(""));
			// Coordinates are scaled to integer units of 1e-5 degree, truncating toward zero,
			// before GeoUtils.formatDegrees; e.g. latitude 39.9 becomes 3990000. Latitude is
			// written before longitude.
			url.append(GeoUtils.formatDegrees((int)(latitude*100000))).append(",");
			url.append(GeoUtils.formatDegrees((int)(longitude*100000))).append("");
			url.append(radius).append("&nq=2&format=true");
			
			HttpRequest request = new HttpRequest(context, 3, 0);
			request.setUrl(url.toString());
			String result = (String) request.execute();
			// A null response leaves the list empty; parsed results are added only when there is
			// at least one.
			if (null != result) {
				List<Address> addresses = GeoUtils.parseNearby(locale, result);
				if (null != addresses && addresses.size() > 0) {
					searchAddress.addAll(addresses);
				}
			}
		}
		
		return searchAddress;
	}
	
	/**
	 * 根据关键字节搜索地址
	 * @param address 关键字
	 * @param startIndex 从第几页开始加载
	 * @return List<Address>，如果搜索不到返回一个空的list，不会返回null
	 * @throws UnsupportedEncodingException 
	 */
	public final List<Address> searchAddress(String address, int startIndex) throws UnsupportedEncodingException {
		List<Address> searchAddress = new ArrayList<Address>();
		
		if (!AppVerifier.b) {
			return searchAddress;
		}
		final String baseUrl = getBaseUrl();
		StringBuilder url = new StringBuilder();
		url.append(baseUrl).append("");
		url.append(URLEncoder.encode(USER, "utf-8")).append("");
		// The keyword is UTF-8 URL-encoded so spaces and non-ASCII text survive in the query;
		// UnsupportedEncodingException propagates to the caller.
		url.append(startIndex).append("").append(URLEncoder.encode(address, "utf-8"));

		HttpRequest request = new HttpRequest(context, 3, 0);
		request.setUrl(url.toString());
		String result = (String) request.execute();
		if (null != result) {
			// Unlike searchNearby there is no size check, but adding an empty parsed list has the
			// same effect.
			List<Address> addresses = GeoUtils.parseNamed(locale, result);
			if (null != addresses) {
				searchAddress.addAll(addresses);
			}
		}
		
		return searchAddress;
	}
	
	/**
	 * 根据关键字节搜索地址
	 * @param address 关键字
	 * @param startIndex 从第几页开始加载
	 * @return List<Address>，如果搜索不到返回一个空的list，不会返回null
	 */
	public final List<Address> searchInBounds(String address, int startIndex, double longitudeMin, double latitudeMin,
			double longitudeMax, double latitudeMax) throws UnsupportedEncodingException {
		List<Address> searchAddress = new ArrayList<Address>();
		
		if (!AppVerifier.b) {
			return searchAddress;
		}
		// The box center is the midpoint of each axis in 1e-5 degree units; e.g. latitudes 0 and
		// 0.02 give 1000.
		int centerLatitude = (int)((latitudeMin + latitudeMax)/2*100000);
		int centerLongitude = (int)((longitudeMin + longitudeMax)/2*100000);
		// Radius is the larger half-span of the box in the same scaled units, so latitudes 0..0.02
		// and longitudes 0..0.002 give max(1000, 100) = 1000.
		int radius = Math.max((int)((latitudeMax - latitudeMin)/2*100000), (int)((longitudeMax-longitudeMin)/2*100000));
		// A floor of 500 keeps very small or degenerate boxes searchable; a single-point box gives
		// 0, which is raised to 500.
		if (radius < 500) {
			radius = 500;
		}
		StringBuilder url = new StringBuilder();
		url.append(getBaseUrl()).append("");
		url.append(startIndex).append("");
		url.append(GeoUtils.formatDegrees(centerLatitude)).append(",");
		url.append(GeoUtils.formatDegrees(centerLongitude)).append("").append(radius).append("");
		url.append(URLEncoder.encode(address, "utf-8"));
		
		HttpRequest request = new HttpRequest(context, 3, 0);
		request.setUrl(url.toString());
		String result = (String) request.execute();
		if (null != result) {
			List<Address> addresses = GeoUtils.parseNamed(locale, result);
			if (null != addresses) {
				searchAddress.addAll(addresses);
			}
		}
		
		return searchAddress;
	}
	
	/**
	 * Decodes a fixed char array by XOR with a five-entry key cycled on position. The switch maps
	 * i % 5 straight to the key index, so character 7 uses key[2].
	 */
	private String getBaseUrl()
    {
    	final int[] key = new int[]{'H', 0x18, ';', 'N', 'e'};
		final char[] source = "".toCharArray();
		for (int count=source.length, i=0; i < count; i++) {
   			int index = 0;
   			switch (i % 5) {
   			case 0:
   				index = 0;
   				break;
   			case 1:
   				index = 1;
   				break;
   			case 2:
   				index = 2;
   				break;
   			case 3:
   				index = 3;
   				break;
   			default:
   				index = 4;
   				break;
   			}
   			source[i] ^= key[index];
		}
		
		return new String(source);   
    }
	
	/**
	 * Applies the same position-cycled XOR as getBaseUrl with its own key; because XOR is its own
	 * inverse, applying it twice returns the input.
	 */
	private static String decodeString(String target) {
		final int[] key = new int[]{0x0b, 0x60, 0x08, 0x6a, 0x1d};
		final char[] source = target.toCharArray();
		for (int count=source.length, i=0; i < count; i++) {
   			int index = 0;
   			switch (i % 5) {
   			case 0:
   				index = 0;
   				break;
   			case 1:
   				index = 1;
   				break;
   			case 2:
   				index = 2;
   				break;
   			case 3:
   				index = 3;
   				break;
   			default:
   				index = 4;
   				break;
   			}
   			source[i] ^= key[index];
		}
		
		return new String(source);
	}

    /**
     * Returns "SYSTEM" for system-flagged packages without hashing. Otherwise it returns a string
     * built by formatting each byte of a digest of the first signing certificate. It returns null
     * when the package is not found, has no certificate, or the digest algorithm is unavailable.
     */
    public static String getSignatureDigest(PackageManager packageManager,
                                             String packageName)
    {
        try {
            final ApplicationInfo appInfo;
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            if (appInfo == null) {
                return null;
            }
            
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return "SYSTEM";
            }
            
            final PackageInfo pkgInfo;
            pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            
            if (pkgInfo == null
                || pkgInfo.signatures == null
                || pkgInfo.signatures.length == 0
                || pkgInfo.signatures[0] == null) {
                return null;
            }
            
            final byte[] signBytes = pkgInfo.signatures[0].toByteArray();
            final MessageDigest messageDigest;
            messageDigest = MessageDigest.getInstance("");
            if (messageDigest == null) {
                return null;
            }
            
            final byte[] digestBytes;
            digestBytes = messageDigest.digest(signBytes);
            if (digestBytes == null) {
                return null;
            }

            final StringBuffer sb;
            // Capacity is twice the digest byte count (length << 1), e.g. 64 for a 32-byte digest.
            sb = new StringBuffer(digestBytes.length << 1);
            for (final byte b : digestBytes) {
                sb.append(String.format("", b));
            }
            
            return sb.toString();
        } catch (PackageManager.NameNotFoundException ex) {
        } catch (NoSuchAlgorithmException ex) {
        }
        
        return null;
    }
}
