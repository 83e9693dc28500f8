/*
 * Holds one route description entry: a title, a subtitle, a distance, a turn icon code, a map
 * position and a child flag. Instances cannot be built by other Java classes because the
 * constructor is private. RouteBase.getDescriptionItem hands them out from its native call. The
 * fields are public and mutable, and TurnIconID lists the int codes stored in iconId.
 */
package com.ellaza.navi;

import android.graphics.Point;

public class RouteDescriptionItem
{
	/**
	 * Icon codes for iconId. Left-hand variants add 1000 to the base code: TurnAround 2 becomes
	 * 1002, EnterRotary 4 becomes 1004, and Rotary1 through Rotary9 (12 to 20) become 1012 to
	 * 1020. WayPoints4 is 52, after the 35–51 block, so the codes are not in declaration order,
	 * and 41 and 42 are not assigned.
	 */
	public class TurnIconID
	{
		public static final int None = 0;
		public static final int Arrival = 1;
		public static final int TurnAround = 2;
		public static final int EnterMainRoute = 3;
		public static final int EnterRotary = 4;
		public static final int GoStraight = 5;
		public static final int LeaveMainRoute = 6;
		public static final int LeaveRotary = 7;
		public static final int TurnLeft = 8;
		public static final int TurnRight = 9;
		public static final int TurnSlightlyLeft = 10;
		public static final int TurnSlightlyRight = 11;
		//环岛
		public static final int Rotary1 = 12;
		public static final int Rotary2 = 13;
		public static final int Rotary3 = 14;
		public static final int Rotary4 = 15;
		public static final int Rotary5 = 16;
		public static final int Rotary6 = 17;
		public static final int Rotary7 = 18;
		public static final int Rotary8 = 19;
		public static final int Rotary9 = 20;
		
		public static final int KeepLeft = 21;
		public static final int KeepRight = 22;
		public static final int TurnHardLeft = 23;
		public static final int TurnHardRight = 24;
		public static final int TurnLeftKeepLeft = 25;
		public static final int TurnLeftKeepRight = 26;
		public static final int TurnRightKeepLeft = 27;
		public static final int TurnRightKeepRight = 28;
		public static final int EnterTunnel = 29;
		public static final int TakeFerry = 30;
		public static final int Start = 31;
		//途经点  
		public static final int WayPoints1 = 32;
		public static final int WayPoints2 = 33;
		public static final int WayPoints3 = 34;
		public static final int WayPoints4 = 52;
		public static final int IC = 35;
		public static final int DR = 36;
		public static final int Overpass = 37;
		public static final int WindOverpass = 38;
		public static final int StraightKeepLeft = 39;
		public static final int StraightKeepRight = 40;
		public static final int Stair = 43;
		public static final int Underpass = 44;
		public static final int Footbridge = 45;
		public static final int Square = 46;
		public static final int Bridge = 47;
		public static final int Park = 48;
		public static final int ThreeWayForkLeft = 49;
		public static final int ThreeWayForkMiddle = 50;
		public static final int ThreeWayForkRight = 51;
		
		public static final int TurnAroundOnLeftHand = 1002;
		public static final int EnterRotaryOnLeftHand = 1004;
		public static final int LeaveRotaryOnLeftHand = 1007;
		//环岛
		public static final int Rotary1OnLeftHand = 1012;
		public static final int Rotary2OnLeftHand = 1013;
		public static final int Rotary3OnLeftHand = 1014;
		public static final int Rotary4OnLeftHand = 1015;
		public static final int Rotary5OnLeftHand = 1016;
		public static final int Rotary6OnLeftHand = 1017;
		public static final int Rotary7OnLeftHand = 1018;
		public static final int Rotary8OnLeftHand = 1019;
		public static final int Rotary9OnLeftHand = 1020;
	}
	
	/**
	 * Private, so only the class itself or native code can create instances. The x and y
	 * coordinates are combined into a fresh Point held in position.
	 */
	private RouteDescriptionItem(String title, String subtitle, int distance, int iconid, int xPosition, int yPosition, boolean isChild)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.distance = distance;
		this.iconId = iconid;
		this.position = new Point(xPosition, yPosition);
		this.isChild = isChild;
	}
	
	/**
	 * The fields are public and writable. Any holder of an item can change them, including
	 * mutating the shared position Point.
	 */
	public String title;
	public String subtitle;
	public int distance;
	public int iconId;
	public Point position;
	public boolean isChild;

	/**
	 * Prints every field in declaration order; position prints through Point.toString and null
	 * strings print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RouteDescriptionItem [title=").append(title)
				.append(", subtitle=").append(subtitle).append(", distance=")
				.append(distance).append(", iconId=").append(iconId)
				.append(", position=").append(position).append(", isChild=")
				.append(isChild).append("]");
		return builder.toString();
	}
	
}
