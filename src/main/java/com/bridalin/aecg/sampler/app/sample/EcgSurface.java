/*
 * Builds ECG chart views inside a container supplied by the caller. Each loader creates
 * EcgSampleView objects and sizes them from the given width and height less a 1dp margin. It
 * groups them into new horizontal LinearLayout rows and appends those rows to the container in
 * order. One entry point maps a type code to a fixed loader of 3, 10, 13, 16 or 19 views, where
 * every count but 3 includes a full-width view named after leadNames[1]; the other derives a grid
 * from a layout code through DataRef. The field ecgSurfaces holds the array from the latest load,
 * and setSpeed and setGain reach only that array, while nothing here removes earlier rows, so a
 * second load adds rows after the first.
 */
package com.bridalin.aecg.sampler.app.sample;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.bridalin.aecg.sampler.common.DataRef;
import com.bridalin.aecg.sampler.common.DensityUtil;

public class EcgSurface {

	private enum EcgSurfaceLayout {
	}
	/**
	 * Array built by the latest load, assigned by the private loaders and by the layout-based
	 * loadEcgSurface. It stays null until the first load that builds views, and setSpeed and
	 * setGain only reach views held here.
	 */
	private EcgSampleView[] ecgSurfaces = null;
	/**
	 * Set from the type code on each type-based load and read only by the switch that follows it.
	 */
	private int ecgType = 0;
	private Context context;
	/**
	 * Current speed and gain: the entry points copy them onto views they create, and the setters
	 * push later changes.
	 */
	private float speed;
	private float gain;
	public EcgSurface(Context context,float speed,float gain)
	{
		this.context = context;
		this.speed = speed;
		this.gain = gain;
	}
	/**
	 * Types 0 to 7 pick a fixed layout, whose views get the current speed and gain. Any other value
	 * adds nothing and returns null. The private loaders also store their array in the field, so
	 * later setSpeed and setGain calls reach these views.
	 */
	public EcgSampleView[] loadEcgSurface(int _ecgType,LinearLayout _ecgCharts,int width,int height,double uVpb)
	{
		// This local shadows the field, but the chosen loader has already stored the same array in
		// the field, so both name one array.
		EcgSampleView[] ecgSurfaces = null;
		ecgType = _ecgType;
		// One density-independent pixel in pixels, used as the margin on every side of each view,
		// so each view's width and height lose twice this value.
		int spaceWidth = DensityUtil.dip2px(context, 1);
		// Standard, Baby12 and RB types share the 12-view grid and differ only in the name array
		// passed in; R15 and B15 share the 15-view grid the same way.
		switch (ecgType) {
		case DataRef.ecgType.lead12:
			ecgSurfaces = loadEcgSurface12(_ecgCharts,width, height,spaceWidth,DataRef.leadTypeStd,uVpb);
			break;
		case DataRef.ecgType.leadBaby9:
			ecgSurfaces = loadEcgSurface9(_ecgCharts, width, height,spaceWidth,uVpb);
			break;
		case DataRef.ecgType.leadBaby12:
			ecgSurfaces =loadEcgSurface12(_ecgCharts,width, height,spaceWidth,DataRef.leadTypeBaby12,uVpb);
			break;
		case DataRef.ecgType.leadRB:
			ecgSurfaces =loadEcgSurface12(_ecgCharts,width, height,spaceWidth,DataRef.leadTypeRB,uVpb);
			break;
		case DataRef.ecgType.leadXYZ:
			ecgSurfaces =loadEcgSurface3(_ecgCharts,width, height,spaceWidth,DataRef.leadTypeFrank,uVpb);
			break;
		case DataRef.ecgType.leadR15:
			ecgSurfaces = loadEcgSurface15(_ecgCharts, width, height, spaceWidth, DataRef.LeadTypeR15,uVpb);
			break;
		case DataRef.ecgType.leadB15:
			ecgSurfaces = loadEcgSurface15(_ecgCharts,width, height,spaceWidth,DataRef.LeadTypeB15,uVpb);
			break;
		case DataRef.ecgType.leadRB18:
			ecgSurfaces = loadEcgSurface18(_ecgCharts,width, height,spaceWidth,uVpb);
			break;
		}
		// The private loaders set only name, scale and size, so speed and gain are applied here to
		// every view, the full-width one included; the null check covers a type that matched no
		// case.
		for(int index = 0; ecgSurfaces != null && index < ecgSurfaces.length; index++) {
			ecgSurfaces[index].setSpeed(speed);
			ecgSurfaces[index].setGain(gain);
		}
		return ecgSurfaces;
	}
	
	/**
	 * Builds a grid from the layout code: xCount columns by yCount rows of narrow views, then one
	 * full-width row for each view past those cells. The column count must be nonzero, since it
	 * divides the width and drives the row test.
	 */
	public EcgSampleView[] loadEcgSurface(LinearLayout _ecgCharts, int _layout, String[] leadNames,int width, int height,double uVpb) {
		
		int spaceWidth = DensityUtil.dip2px(context, 1);//相邻的曲线的上下左右间的距离
		int xCount = DataRef.getViewColumnCount(_layout);
		int yCount = DataRef.getViewRowCount(_layout);
		int viewCount = DataRef.getViewCount(_layout);
		// Despite the name, this is the number of grid cells; display positions at or above it get
		// a full-width row.
		int yCount_rhythm = yCount * xCount;
		// Example: width 1080 and spacing 2 with 3 columns give 1080/3 - 4 = 356 pixels for a grid
		// view, and the full-width size below gives 1076.
		int ecgViewWidth_rhythm = width / xCount - spaceWidth * 2;
		int ecgViewWidth_ecg = width - spaceWidth * 2;
		// Row count is the grid rows plus one per extra view. Example: 3 columns, 4 rows, 13
		// views, height 1000 and spacing 2 give 12 cells, 4 + 1 = 5 rows, so 1000/5 - 4 = 196
		// pixels per view.
		int ecgViewHeight = height / ((viewCount-yCount_rhythm)+yCount)-spaceWidth*2;
		ecgSurfaces = new EcgSampleView[viewCount];

		// p1 and p2 are each one object shared by every view of its kind, so changing either later
		// resizes all those views.
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ecgViewWidth_rhythm, ecgViewHeight);
		p1.setMargins(spaceWidth, spaceWidth, spaceWidth, spaceWidth);

		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ecgViewWidth_ecg,ecgViewHeight);
		p2.setMargins(spaceWidth, spaceWidth, spaceWidth, spaceWidth);

		LinearLayout ecgSurface = null;
		for(int ind = 0;ind<viewCount;ind++) {
			// A new row starts when ind is a multiple of xCount, so grid views fill each row left
			// to right, and for every full-width view past the grid.
			if (ind % xCount == 0 || ind >= yCount_rhythm) {
				ecgSurface = new LinearLayout(context);
				_ecgCharts.addView(ecgSurface);
			}
			//获取到真实导联信息
			int lindIndex = DataRef.index2LeadIndex(_layout, ind);
			//创建控件
			ecgSurfaces[lindIndex] = new EcgSampleView(context,DataRef.isNeedShowSpeedAndGain(_layout,viewCount,ind),DataRef.isSharedLead(_layout,ind));
			ecgSurfaces[lindIndex].LeadName = DataRef.getLeadName(leadNames,lindIndex,1);
			// Unlike the private loaders, this path sets speed and gain itself, since nothing
			// after the loop applies them.
			ecgSurfaces[lindIndex].setSpeed(this.speed);
			ecgSurfaces[lindIndex].setGain(this.gain);
			ecgSurfaces[lindIndex].uVpb = (float) uVpb;
			// The holder's buffer is pinned to the same width and height as the layout slot, so
			// the drawing surface matches the size on screen.
			if (ind >= yCount_rhythm) {
				ecgSurface.addView(ecgSurfaces[lindIndex], p2);
				ecgSurfaces[lindIndex].getHolder().setFixedSize(ecgViewWidth_ecg, ecgViewHeight);
			} else {
				ecgSurface.addView(ecgSurfaces[lindIndex], p1);
				ecgSurfaces[lindIndex].getHolder().setFixedSize(ecgViewWidth_rhythm, ecgViewHeight);
			}

		}
		return ecgSurfaces;
	}
	/**
	 * An equal value is ignored. Before any load the value is only stored, and both loadEcgSurface
	 * methods apply it to the views they create later.
	 */
	public void setSpeed(float speed) {
		if(this.speed == speed)
			return;
		this.speed = speed;
		if(ecgSurfaces == null)
			return;
		// Only the latest array is updated; views from an earlier load that are still in the
		// container keep the old value.
		for(int index =0;index<ecgSurfaces.length;index++)
			ecgSurfaces[index].setSpeed(speed);
	}
	/**
	 * Same rules as setSpeed: an exactly equal float is skipped, otherwise the value is stored
	 * and, once an array exists, sent to each of its views.
	 */
	public void setGain(float gain) {
		if(this.gain == gain)
			return;
		this.gain = gain;
		if(ecgSurfaces == null)
			return;
		for(int index =0;index<ecgSurfaces.length;index++)
			ecgSurfaces[index].setGain(gain);
	}
	/**
	 * 加载12通道
	 */
	private EcgSampleView[] loadEcgSurface12(LinearLayout _ecgCharts,int width,int height,int dValue,String[] leadNames,double uVpb) {
		int ecgViewWidth = width/3-dValue*2;
		// Five rows share the height: four grid rows plus the full-width row. Example: height 1000
		// with spacing 2 gives 1000/5 - 4 = 196 pixels.
		int ecgViewHeight =height/5-dValue*2;
		
		// The full-width view takes the whole width less its two margins but keeps the grid views'
		// height.
		int ecgViewSharedWidth = width - dValue*2;
		int ecgViewSharedHeight = ecgViewHeight;
		
		ecgSurfaces = new EcgSampleView[13];
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ecgViewWidth,ecgViewHeight);
		LinearLayout.LayoutParams sharedLp = new LinearLayout.LayoutParams(ecgViewSharedWidth,ecgViewSharedHeight);
		sharedLp.setMargins(dValue, dValue, dValue, dValue);
		p.setMargins(dValue, dValue, dValue, dValue);
		
	
		LinearLayout lowerEcgLayout = new LinearLayout(context);
		//创建
		for(int i=0;i<3;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			// Views are added without layout params here; the loop further down gives all twelve
			// the one shared p with its margins.
			lowerEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout upperEcgLayout = new LinearLayout(context);
		for(int i=3;i<6;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			upperEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout midEcgLayout = new LinearLayout(context);
		for(int i=6;i<9;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			midEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout backEcgLayout = new LinearLayout(context);
		for(int i=9;i<12;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			backEcgLayout.addView(ecgSurfaces[i]);
		}
		
		//设置所有控件的布局参数
		for(int i=0;i<12;i++){
			ecgSurfaces[i].setLayoutParams(p);
		}
		//添加各行
		_ecgCharts.addView(lowerEcgLayout);
		_ecgCharts.addView(upperEcgLayout);
		_ecgCharts.addView(midEcgLayout);
		_ecgCharts.addView(backEcgLayout);
		
		// Created after the grid so that it fills the last array slot and its row is appended
		// after the four grid rows.
		ecgSurfaces[12] = new EcgSampleView(context,true);
		ecgSurfaces[12].LeadName = leadNames[1];
		ecgSurfaces[12].uVpb = (float) uVpb;
		ecgSurfaces[12].getHolder().setFixedSize(ecgViewSharedWidth, ecgViewSharedHeight);
		ecgSurfaces[12].setLayoutParams(sharedLp);
		LinearLayout ecgII = new LinearLayout(context);
		ecgII.addView(ecgSurfaces[12]);
		//共享导联
		_ecgCharts.addView(ecgII);

		return ecgSurfaces;
	}

	
	/**
	 * 加载9通道
	 */
	private EcgSampleView[] loadEcgSurface9(LinearLayout _ecgCharts,int width, int height,int dValue,double uVpb) {
		String[] leadNames = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V3", "V5"};
		int ecgViewWidth = width/3-dValue*2;
		// Height is split into four rows: three grid rows plus the full-width row.
		int ecgViewHeight =height/4-dValue*2;
		
		int ecgViewSharedWidth = width - dValue*2;
		int ecgViewSharedHeight = ecgViewHeight;
		
		ecgSurfaces = new EcgSampleView[10];
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ecgViewWidth,ecgViewHeight);
		LinearLayout.LayoutParams sharedLp = new LinearLayout.LayoutParams(ecgViewSharedWidth,ecgViewSharedHeight);
		sharedLp.setMargins(dValue, dValue, dValue, dValue);
		p.setMargins(dValue, dValue, dValue, dValue);
		
	
		LinearLayout lowerEcgLayout = new LinearLayout(context);
		//创建
		for(int i=0;i<3;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			lowerEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout upperEcgLayout = new LinearLayout(context);
		for(int i=3;i<6;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			upperEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout midEcgLayout = new LinearLayout(context);
		for(int i=6;i<9;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			midEcgLayout.addView(ecgSurfaces[i]);
		}
		//设置所有控件的布局参数
		for(int i=0;i<9;i++){
			ecgSurfaces[i].setLayoutParams(p);
		}
		//添加各行
		_ecgCharts.addView(lowerEcgLayout);
		_ecgCharts.addView(upperEcgLayout);
		_ecgCharts.addView(midEcgLayout);
		
		// The shared view fills the last of the ten slots, so the type-based loop also gives it
		// speed and gain.
		ecgSurfaces[9] = new EcgSampleView(context,true);
		ecgSurfaces[9].LeadName = leadNames[1];
		ecgSurfaces[9].uVpb = (float) uVpb;
		ecgSurfaces[9].getHolder().setFixedSize(ecgViewSharedWidth, ecgViewSharedHeight);
		ecgSurfaces[9].setLayoutParams(sharedLp);
		LinearLayout ecgII = new LinearLayout(context);
		ecgII.addView(ecgSurfaces[9]);
		//共享导联
		_ecgCharts.addView(ecgII);

		return ecgSurfaces;
	}
	/**
	 * 3通道.
	 */
	private EcgSampleView[] loadEcgSurface3(LinearLayout _ecgCharts,int width,int height,int dValue,String[] leadNames,double uVpb) {
		int ecgViewWidth = width-dValue*2;
		int ecgViewHeight =height/3-dValue*2;
		ecgSurfaces = new EcgSampleView[3];
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ecgViewWidth,ecgViewHeight);
		p.setMargins(dValue, dValue, dValue, dValue);
	
		LinearLayout lowerEcgLayout = new LinearLayout(context);
		//创建
		ecgSurfaces[0]=new EcgSampleView(context,true);
		ecgSurfaces[0].LeadName=leadNames[0];
		ecgSurfaces[0].uVpb = (float) uVpb;
		ecgSurfaces[0].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
		lowerEcgLayout.addView(ecgSurfaces[0]);
		
		LinearLayout upperEcgLayout = new LinearLayout(context);
		ecgSurfaces[1]=new EcgSampleView(context,true);
		ecgSurfaces[1].LeadName =leadNames[1];
		ecgSurfaces[1].uVpb = (float) uVpb;
		ecgSurfaces[1].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
		upperEcgLayout.addView(ecgSurfaces[1]);
		
		LinearLayout midEcgLayout = new LinearLayout(context);
		ecgSurfaces[2]=new EcgSampleView(context,true);
		ecgSurfaces[2].LeadName=leadNames[2];
		ecgSurfaces[2].uVpb = (float) uVpb;
		ecgSurfaces[2].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
		midEcgLayout.addView(ecgSurfaces[2]);
	
		//设置所有控件的布局参数
		for(int i=0;i<3;i++){
			ecgSurfaces[i].setLayoutParams(p);
		}
		//添加各行
		_ecgCharts.addView(lowerEcgLayout);
		_ecgCharts.addView(upperEcgLayout);
		_ecgCharts.addView(midEcgLayout);
		return ecgSurfaces;
	}
    /**
     * 15通道
     */
    private EcgSampleView[] loadEcgSurface15(LinearLayout _ecgCharts,int width,int height,int dValue,String[] leadNames,double uVpb) {
		int ecgViewWidth = width/3-dValue*2;
		// Height is split into six rows. Example: height 1200 with spacing 2 gives 1200/6 - 4 =
		// 196 pixels.
		int ecgViewHeight =height/6-dValue*2;
		
		int ecgViewSharedWidth = width - dValue*2;
		int ecgViewSharedHeight = ecgViewHeight;
		
		ecgSurfaces = new EcgSampleView[16];
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ecgViewWidth,ecgViewHeight);
		LinearLayout.LayoutParams sharedLp = new LinearLayout.LayoutParams(ecgViewSharedWidth,ecgViewSharedHeight);
		sharedLp.setMargins(dValue, dValue, dValue, dValue);
		p.setMargins(dValue, dValue, dValue, dValue);
		
	 
		LinearLayout lowerEcgLayout = new LinearLayout(context);
		//创建
		for(int i=0;i<3;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			lowerEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout upperEcgLayout1 = new LinearLayout(context);
		for(int i=3;i<6;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			upperEcgLayout1.addView(ecgSurfaces[i]);
		}
		LinearLayout midEcgLayout2 = new LinearLayout(context);
		for(int i=6;i<9;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			midEcgLayout2.addView(ecgSurfaces[i]);
		}
		LinearLayout backEcgLayout3 = new LinearLayout(context);
		for(int i=9;i<12;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			backEcgLayout3.addView(ecgSurfaces[i]);
		}
	    LinearLayout backEcgLayout4 = new LinearLayout(context);
		for(int i=12;i<15;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			backEcgLayout4.addView(ecgSurfaces[i]);
		}
		
		//设置所有控件的布局参数
		for(int i=0;i<15;i++){
			ecgSurfaces[i].setLayoutParams(p);
		}
		//添加各行
		_ecgCharts.addView(lowerEcgLayout);
		_ecgCharts.addView(upperEcgLayout1);
		_ecgCharts.addView(midEcgLayout2);
		_ecgCharts.addView(backEcgLayout3);
		_ecgCharts.addView(backEcgLayout4);
		
		// The shared view fills the last of the sixteen slots and its row is appended after all
		// five grid rows.
		ecgSurfaces[15] = new EcgSampleView(context,true);
		ecgSurfaces[15].LeadName = leadNames[1];
		ecgSurfaces[15].uVpb = (float) uVpb;
		ecgSurfaces[15].getHolder().setFixedSize(ecgViewSharedWidth, ecgViewSharedHeight);
		ecgSurfaces[15].setLayoutParams(sharedLp);
		LinearLayout ecgII = new LinearLayout(context);
		ecgII.addView(ecgSurfaces[15]);
		//共享导联
		_ecgCharts.addView(ecgII);
		
		return ecgSurfaces;
    }

    /**
     * 18通道
     */
    private EcgSampleView[] loadEcgSurface18(LinearLayout _ecgCharts,int width,int height,int dValue,double uVpb) {

    	String[] leadNames = DataRef.LeadTypeRB18;

    	
    	int ecgViewWidth = width/3-dValue*2;
		// Height is split into seven rows: six grid rows plus the full-width one. Example: height
		// 1400 with spacing 2 gives 1400/7 - 4 = 196 pixels.
		int ecgViewHeight =height/7-dValue*2;
		
		int ecgViewSharedWidth = width - dValue*2;
		int ecgViewSharedHeight = ecgViewHeight;
		
		ecgSurfaces = new EcgSampleView[19];
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ecgViewWidth,ecgViewHeight);
		LinearLayout.LayoutParams sharedLp = new LinearLayout.LayoutParams(ecgViewSharedWidth,ecgViewSharedHeight);
		sharedLp.setMargins(dValue, dValue, dValue, dValue);
		p.setMargins(dValue, dValue, dValue, dValue);
		
	
		LinearLayout lowerEcgLayout = new LinearLayout(context);
		//创建
		for(int i=0;i<3;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			lowerEcgLayout.addView(ecgSurfaces[i]);
		}
		LinearLayout upperEcgLayout1 = new LinearLayout(context);
		for(int i=3;i<6;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			upperEcgLayout1.addView(ecgSurfaces[i]);
		}
		LinearLayout midEcgLayout2 = new LinearLayout(context);
		for(int i=6;i<9;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			midEcgLayout2.addView(ecgSurfaces[i]);
		}
		LinearLayout backEcgLayout3 = new LinearLayout(context);
		for(int i=9;i<12;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			backEcgLayout3.addView(ecgSurfaces[i]);
		}
	    LinearLayout backEcgLayout4 = new LinearLayout(context);
		for(int i=12;i<15;i++)
		{
			ecgSurfaces[i]=new EcgSampleView(context,false);
			ecgSurfaces[i].LeadName = leadNames[i];
			ecgSurfaces[i].uVpb = (float) uVpb;
			ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
			backEcgLayout4.addView(ecgSurfaces[i]);
		}
		  LinearLayout backEcgLayout5 = new LinearLayout(context);
			// Only the last grid row is guarded: an exception there is logged with its message,
			// and the method goes on to set params and add all rows.
			try {
				for(int i=15;i<18;i++)
				{
					ecgSurfaces[i]=new EcgSampleView(context,false);
					ecgSurfaces[i].LeadName = leadNames[i];
					ecgSurfaces[i].uVpb = (float) uVpb;
					ecgSurfaces[i].getHolder().setFixedSize(ecgViewWidth, ecgViewHeight);
					backEcgLayout5.addView(ecgSurfaces[i]);
				}
			} catch (Exception e) {
				Log.e("EcgSuface: ", e.getMessage());
			}
		//设置所有控件的布局参数
		for(int i=0;i<18;i++){
			ecgSurfaces[i].setLayoutParams(p);
		}
		//添加各行
		_ecgCharts.addView(lowerEcgLayout);
		_ecgCharts.addView(upperEcgLayout1);
		_ecgCharts.addView(midEcgLayout2);
		_ecgCharts.addView(backEcgLayout3);
		_ecgCharts.addView(backEcgLayout4);
		_ecgCharts.addView(backEcgLayout5);
		
		// Slot 18 repeats leadNames[1] at full width in the final row.
		ecgSurfaces[18] = new EcgSampleView(context,true);
		ecgSurfaces[18].LeadName = leadNames[1];
		ecgSurfaces[18].uVpb = (float) uVpb;
		ecgSurfaces[18].getHolder().setFixedSize(ecgViewSharedWidth, ecgViewSharedHeight);
		ecgSurfaces[18].setLayoutParams(sharedLp);
		LinearLayout ecgII = new LinearLayout(context);
		ecgII.addView(ecgSurfaces[18]);
		//共享导联
		_ecgCharts.addView(ecgII);
		
		return ecgSurfaces;
    }
}
