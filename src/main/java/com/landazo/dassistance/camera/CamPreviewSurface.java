/*
 * Opens the camera when the surface is created, runs a YV12 preview at the given frame size and
 * hands each preview frame to a background HandlerThread for analysis. processFrame wraps the
 * frame in an OpenCV Mat and runs lane and vehicle detection through DetectorUnion. It then
 * updates a stopped-vehicle flag, raised when the lead box shrinks against a baseline, and a
 * time-to-collision from the measured distance and the speed passed to updateSpeed, and requests a
 * redraw. onDraw runs on the UI thread, takes a snapshot of the latest boxes under m_oSync and
 * paints a warning icon with the TTC and a translucent lane polygon, scaled by updateScale. Frames
 * are only analysed after setDetectorUnion, and surfaceDestroyed frees the camera and the thread.
 */
package com.landazo.dassistance.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.application.SmartPhoneApplication;
import com.landazo.dassistance.utility.DimenUtils;
import com.landazo.dassistance.vpart.DetectorUnion;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;

public class CamPreviewSurface extends SurfaceView implements SurfaceHolder.Callback {	
	// time		
	int _hour;
	int _min;
	int _sec;
	/**
	 * Set by updateSpeed. Lane detection and both overlays need more than 20, and the TTC needs
	 * more than 0.
	 */
	int speedKmh=0;
	
	boolean _isDay;

	// day or night 판단.
	boolean _isInWindow;

	Camera _cam;
	private int screenWidth; 
	private int screenHeight;
	int _exposure;
	private int previewFormat;
	
	/* for FVSA */
	static int baseCaptureCount =0;
	static int timer =0;
	static int prevWidth= 0;
	static int prevHeight =0;
	static int fvsaWarningCount = 0;
	
	/**
	 * Screen-pixel corners of the lane polygon, computed in onDraw. The left lane's endpoints fill
	 * the Top fields and the right lane's the Bottom fields. They persist between draws, so a lane
	 * missing from one frame keeps its last corners.
	 */
	int _leftTop_x=0;
	int _leftTop_y=0;
	int _rightTop_x=0;
	int _rightTop_y=0;
	
	int _leftBottom_x=0;
	int _leftBottom_y=0;
	int _rightBottom_x=0;
	int _rightBottom_y=0;
	
	int start_X = 0;
	int start_Y = 0;
	int end_X = 0;
	int end_Y = 0;
	
	int deltaX =0;
	int deltaY =0;
	
	/**
	 * Slope and intercept of the left (a1, b1) and right (a2, b2) lane lines in screen
	 * coordinates, used to clip the polygon at the vehicle box.
	 */
	float a1,b1,a2,b2 = 0;
	
	int _leadDistance = 0;
	/**
	 * Seconds, rounded to one decimal. It is 0 when no vehicle is seen or the speed is 0.
	 */
	float _timeToCollision = 0;
	
	int warningLDWS = 0;
	int fvsaFlag = 0;
	
	/**
	 * Single slot holding the newest frame. The preview callback writes it and m_taskProcess reads
	 * it on the draw thread.
	 */
	private byte[] 		m_frame = null;
	private int		m_iFrameWidth=0;
	private int		m_iFrameHeight=0;

	/**
	 * Gates the vehicle overlay. Nothing in this class changes it.
	 */
	private boolean			m_bDrawRawImage=true;

	//------------------------------------------------------------------------------------------
	// drawing layer FCWS Icon
	private Bitmap warning_b_icon;
	private Bitmap warning_y_icon;
	private Bitmap warning_o_icon;
	private Bitmap warning_r_icon;
	
	private Paint 	m_paintTtcTextE;
	private Paint 	m_paintTextE;
	private Paint 	m_paintUnitTextE;
	private Paint   m_paintLane;
	private Path	m_pathLane;	
	
	//----------------------------------------------------------------------------------------------
	// Name				: m_threadDraw.
	// Description		: 영상처리 쓰레드 핸들러
	//----------------------------------------------------------------------------------------------
	private HandlerThread 	m_threadDraw = null;
	/**
	 * Bound to m_threadDraw's looper, so posted frame tasks run one at a time off the UI thread.
	 */
	private Handler 		m_handlerDraw = null;
 	
	/* 프레임당 처리되는 시간. */
	private long m_timeProcess = 0;
	/**
	 * Display orientation given to the camera. A value of 180 makes the preview callback rotate
	 * each frame before analysis.
	 */
	private int m_iOrientationPreview=0;
	
	/**
	 * Frame-to-screen factors from updateScale. They stay 0 until it is called, so every overlay
	 * coordinate collapses to 0.
	 */
	public double scale_width = 0.0;
	public double scale_height = 0.0;
	
	int m_iWidthPreview;
	int m_iHeightPreview;
	
	SurfaceHolder  m_holderSurface = null;
	
	// 선인식
	Rect[] m_vLine_left = null;
	/**
	 * onDraw reads each Rect's x,y and width,height as the two endpoints of a lane segment, not as
	 * a box size.
	 */
	Rect[] m_vLine_right = null;
	
	// 충돌흠
	Rect[] m_vVehicle = null;
	Rect[] m_vSign = null;
	Rect[] m_vPedestrian = null;
	Rect[] m_vCyclist = null;
	Rect[] m_vObject = null;
	// 거리 측정
	float[] m_vMeasureDistanceByHeight = new float[10];
	// 경고
	int[] m_iFcws = new int[1];
	// 동기화용 객체.
	private final Object m_oSync = new Object();
	
	private DetectorUnion _detectorUnion = null;
	
	/* 초점 설정 카운트. */
	private int mCurrentAutoFocusStep = 0;
	
	/**
	 * width and height are the camera frame size. They also become the preview size and fix the
	 * YV12 buffer layout used by rotation and the Mat.
	 */
	public CamPreviewSurface(Context context, int width, int height) 
	{
		super(context);
		// SurfaceView skips onDraw by default, and clearing this flag lets the overlay be drawn.
		setWillNotDraw(false);
		
		Typeface ttfNanum = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");
		Typeface ttfNormal = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_400.otf");
		
		m_holderSurface = getHolder();
		m_holderSurface.addCallback(this);
		
		m_iFrameWidth = width;
		m_iFrameHeight = height;
		// 아이콘
		warning_b_icon = BitmapFactory.decodeResource(getResources(), R.drawable.main_fcws_bl);
		warning_y_icon = BitmapFactory.decodeResource(getResources(), R.drawable.main_fcws_ye);
		warning_o_icon = BitmapFactory.decodeResource(getResources(), R.drawable.main_fcws_or);
		warning_r_icon = BitmapFactory.decodeResource(getResources(), R.drawable.main_fcws_red);
		// raw frame display paint.
		m_paintTextE = new Paint();
		m_paintTextE.setStrokeWidth(10);
		m_paintTextE.setTextSize(50);
		m_paintTextE.setColor(Color.argb(0xff, 0xff, 0x3f, 0x2f));
		
		// lane 그릴때 쓰는 path 객체.
		m_pathLane = new Path();
		
		m_paintLane = new Paint();
		m_paintLane.setStyle(Style.FILL);
		m_paintLane.setColor(Color.argb(50, 0x11, 0xff, 0xBE));
		
		m_paintTtcTextE = new Paint();
		m_paintTtcTextE.setStyle(Style.FILL);
		m_paintTtcTextE.setStrokeWidth(20);
		m_paintTtcTextE.setTextSize(getResources().getDimensionPixelSize(R.dimen.ttc_text_size));
		m_paintTtcTextE.setShadowLayer(5.0f, 1.0f, 15.0f, getResources().getColor(R.color.gray_dark));
		m_paintTtcTextE.setTextScaleX(1.2f);
		m_paintTtcTextE.setTypeface(ttfNanum);
		m_paintTtcTextE.setColor(Color.argb(0xff, 0xeb, 0xea, 0xf0));

		m_paintUnitTextE = new Paint();
		m_paintUnitTextE.setStyle(Style.FILL);
		m_paintUnitTextE.setStrokeWidth(10);
		m_paintUnitTextE.setTextSize(getResources().getDimensionPixelSize(R.dimen.ttc_unit_text_size));
		m_paintUnitTextE.setTypeface(ttfNormal);
		m_paintUnitTextE.setColor(Color.argb(0xff, 0xeb, 0xea, 0xf0));
	}
	
	/**
	 * Only logs what the device supports and what is currently set. It changes no parameters.
	 */
	private void showCameraInfo( Camera.Parameters params )
	{
		int i =0;		
		List<String> sceneModes = params.getSupportedSceneModes();
		if (sceneModes != null)
		{
			for (i=0; i<sceneModes.size(); i++)
				Log.d("CamPreviewSurface", "Support Scene Mode > " + i + " : " + sceneModes.get(i));
		}
		List<String> whiteModes = params.getSupportedWhiteBalance();
		/* WhiteBrance Mode 개수. */
		if (whiteModes != null) {
			for (i=0; i<whiteModes.size(); i++)
			Log.d("CamPreviewSurface", "Support White Balance Mode > " + i + " : " + whiteModes.get(i));
		}

		/* Exposure 설정 값. */
		int minExposureOffset = params.getMinExposureCompensation();
		int maxExposureOffset = params.getMaxExposureCompensation();
		
		/* 기기에서 지원되는 프리뷰 사이즈 리스트. */
		List<Camera.Size> mSupportSize = params.getSupportedPreviewSizes();
		for( i=0; i <  mSupportSize.size(); i++){
			Log.d("CamPreviewSurface", "Support screen size : " + mSupportSize.get(i).width + " / height : " + mSupportSize.get(i).height );
		}

		/* 기기에서 지원되는 자동초점 리스트. */
		List<String> mSupport = params.getSupportedFocusModes();
		for( i=0; i < mSupport.size(); i++){
			Log.d("CamPreviewSurface", "Support focus : "  + mSupport.get(i) );
		}

		String whiteBalance = params.getWhiteBalance();
		String sceneMode = params.getSceneMode();
		String focusMode = params.getFocusMode();
		
		Camera.Size size = params.getPreviewSize();
		Log.d("CamPreviewSurface", "CurEx" + _exposure + ", minEx= " + minExposureOffset + ", maxEx=" + maxExposureOffset + ", W-Balace=" + whiteBalance + ", SceneMode=" + sceneMode +
						", Focus=" + focusMode + " , preview size width = " + size.width +" , height =" + size.height);
	}
	
	
	/**
	 * Reverses the Y plane byte by byte (w*h bytes), then reverses the V and U planes of the YV12
	 * frame (w*h/4 bytes each) one at a time, keeping their order.
	 */
	private byte[] rotateYV12By180(byte[] originBytes, int width, int height) {
	    // YV12 is w*h luma bytes followed by two chroma planes of w*h/4: 640x480 gives 307200 +
	    // 2*76800 = 460800 bytes.
	    byte[] rotatedBytes = new byte[width * height * 3 / 2];
	    int count = 0;
	    for (int i = width * height - 1; i >= 0; i--) {
	        rotatedBytes[count++] = originBytes[i];
	    }
	    int quarter = width * height / 4;
	    // p takes the values w*h and then w*h+quarter. Each chroma plane is reversed inside its
	    // own range, so it stays aligned with the reversed luma.
	    for (int p = width * height; p < width * height * 3 / 2; p += quarter) {
	        for (int i = p + quarter - 1; i >= p; i--) {
	            rotatedBytes[count++] = originBytes[i];
	        }
	    }
	    return rotatedBytes;
	}
	
	/**
	 * The speed takes effect on the next processed frame. The returned TTC is the one computed
	 * from the previous frame.
	 */
	public float updateSpeed(int value){
		speedKmh = value;
		return _timeToCollision;
	}
	
	/**
	 * For example, a 1920-pixel-wide screen over a 1280-pixel frame gives scale_width 1.5.
	 */
	public void updateScale(int width, int height){
		this.screenWidth = width;
		this.screenHeight = height;		
		
		scale_width = (double)this.screenWidth /m_iFrameWidth;
		scale_height = (double)this.screenHeight/m_iFrameHeight;
		
	}
	
	/**
	 * Runs on the draw thread through m_taskProcess. w and h must match the YV12 layout of data.
	 */
	public void processFrame(int w, int h, byte[] data) {
		if ( _detectorUnion != null )
		{
			Calendar cal = Calendar.getInstance();
			_hour = cal.get(Calendar.HOUR_OF_DAY);
			_min = cal.get(Calendar.MINUTE);
			_sec = cal.get(Calendar.SECOND);
			
			// day or night
			_isInWindow = _detectorUnion.isInWindow(_hour, _min);
		
			// One byte per pixel over h*3/2 rows holds the whole YV12 buffer, so a 480-row frame
			// becomes a 720-row Mat of w columns.
			Mat imgMat = new Mat(h+(h/2), w, CvType.CV_8UC1);
			imgMat.put(0, 0, data);
			
			// lddw
			MatOfRect lineLeft = new MatOfRect();
			MatOfRect lineRight = new MatOfRect();
			// fcws
			MatOfRect vehicle = new MatOfRect();
			MatOfRect sign = new MatOfRect();
			MatOfRect pedestrian = new MatOfRect();
			MatOfRect cyclist = new MatOfRect();
			MatOfRect object = new MatOfRect();
			
			// Lane Detector.
			if ( speedKmh > 20 ) 
				_detectorUnion.detectLane( imgMat, lineLeft, lineRight, m_iFcws, speedKmh);
			
			// Vehichle Detector
			_detectorUnion.detectVehicle( imgMat, vehicle, sign, pedestrian, cyclist, object,  m_vMeasureDistanceByHeight,  speedKmh,  _hour,  _min );
			int boxWidth =0;
		
			int boxBottom =0;
			
			float widthPercent = 0;
			
			// 객체가 있다는 가정이다.
			if ( m_vVehicle != null)
			{
				// While stopped, the first box with nonzero width becomes the baseline that later
				// widths are compared with.
				if(speedKmh == 0)
				{
					// 한번만 저장한다.
					
					for( int i=0; i<m_vVehicle.length; i++) 
					{
					    boxWidth = (int)(m_vVehicle[i].br().x - m_vVehicle[i].tl().x);
					    boxBottom = (int)(m_vVehicle[i].br().y);
						
						
						if(boxWidth != 0)
						{
							// baseCaptureCount is static, so the baseline is taken once and kept
							// until the speed becomes nonzero.
							if(baseCaptureCount < 1)
							{
							   prevWidth = boxWidth;
							   prevHeight = boxBottom;
							   baseCaptureCount++;
							}

							// Integer percent of the baseline, truncated before widening:
							// 150*100/200 gives 75. When several vehicles are found, the last one
							// decides widthPercent.
							widthPercent = (boxWidth*100 / prevWidth);
							Log.d("CamPreviewSurface", "fvsa = ratio : " + widthPercent);
						}
					}

					// 거리가 10m 이내
					// 처음 저장한 폭 대비 비율이 70~80% 사이인 경우
					if(m_vMeasureDistanceByHeight[0] <= 10.0 &&  m_vMeasureDistanceByHeight[0] > 0.0 && widthPercent < 80.0 && widthPercent > 70.0) {
						// fvsaWarningCount lets the flag be raised only once per stop.
						if( fvsaWarningCount < 1)
						{
							fvsaFlag = 1;
							fvsaWarningCount += 1;
							timer = _sec;
							Log.d("CamPreviewSurface", "fvsa = distance : " + _leadDistance);
							Log.d("CamPreviewSurface", "fvsa = count : " + fvsaWarningCount);
						}

						if(fvsaFlag == 1)
						{
							// Compares only the second-of-minute, wrapping at 60, and only while
							// the condition above still holds, so the flag is cleared on a later
							// qualifying frame.
							if((_sec - timer + 60) % 60 >= 1)
							{
								fvsaFlag = 0;
								Log.d("CamPreviewSurface", "fvsa = time : " + (_sec-timer));
							}
						}
					}
				}
				else 
				{
					// Clearing everything here lets the next stop capture a fresh baseline and
					// raise the flag again.
					prevWidth = 0;
					prevHeight = 0;
					baseCaptureCount = 0;
					fvsaWarningCount = 0;
					fvsaFlag = 0;
				}
			}
			
			// Only the arrays read by onDraw are replaced under the lock. Each toArray builds a
			// new array, so the clones in onDraw see a complete set.
			synchronized (m_oSync) {
				m_vLine_left = lineLeft.toArray();
				m_vLine_right = lineRight.toArray();
				
				m_vVehicle = vehicle.toArray();
			}
			
			m_vSign = sign.toArray();
			m_vPedestrian = pedestrian.toArray();
			m_vCyclist = cyclist.toArray();
			m_vObject = object.toArray();
			
			// 거리 계산.
			if ( m_vVehicle.length != 0 )
			{
				_leadDistance = (int)m_vMeasureDistanceByHeight[0];
		
				// 속도가 0 일때는 계산이 안됨.
				if ( speedKmh > 0 )  
				{	
					// Speed is converted to m/s: 36 km/h gives 10 m/s, so 25 m gives 2.5 s.
					_timeToCollision =(((float)_leadDistance) / (speedKmh/3.6f)) ;
					// Rounds to one decimal: 2.46 becomes 24.6, then 25, then 2.5.
					_timeToCollision = ((float)Math.round(_timeToCollision*10))/10;
				}
				else
					_timeToCollision = 0; 
			}
			else
			{
				_leadDistance = 0;
				_timeToCollision = 0; 
			}
		
			/* 프레임을 위해서 매트릭 릴리즈. */
			imgMat.release();
			lineLeft.release();
			lineRight.release();
			vehicle.release();
			sign.release();
			pedestrian.release();
			cyclist.release();
			object.release();
		
			/* 프레임 완성되면 dirty 상태로. */
			postInvalidate();
			
		}
		else
		{
			Log.d("CamPreviewSurface", "DetectorUnion is NULL" );
		}
	}
	
	/**
	 * Returns true for night. Day runs from 06:01 to 20:59 using the hour and minute of the last
	 * processed frame, so 06:00 and 21:00 count as night. Before any frame is processed both are
	 * 0, which reads as night.
	 */
	public boolean updateDayNightState()
	{
		boolean mode = false;
		_isDay=false;
		
		if(_hour == 6)
		{
			if(_min > 0)
				_isDay = true;
		}
		else if(_hour > 6 && _hour < 21) 
			_isDay = true;
		
		mode = _isDay ? false : true;

		return mode;
	}
	
	
	/**
	 * The camera is stopped before its callback is cleared and it is released. Queued frame tasks
	 * are then dropped before the thread's looper quits.
	 */
	public void release() {
		// Surface
		
		if ( _cam != null ) 
		{
			_cam.stopPreview();
			_cam.setPreviewCallback(null);
			_cam.release();
			_cam = null;
		}
		if ( m_threadDraw != null ) {
			m_handlerDraw.removeCallbacksAndMessages(null);
			m_handlerDraw = null;

			m_threadDraw.quit();
			m_threadDraw.interrupt();
			m_threadDraw = null;
		}
	}
	
	/* fvsa 상태 리턴 */
	public int get_FVSA(){
		return fvsaFlag;
	}
	/* ldws 상태 리턴 */
	public int get_LDWS(){
		return warningLDWS;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect[] line_left;
		Rect[] line_right;
		Rect[] vehicle0;

		// The arrays are copied under the lock so drawing works on a snapshot that processFrame
		// cannot replace midway.
		synchronized (m_oSync) {
			if (m_vLine_left != null) {
				line_left = m_vLine_left.clone();
			} else {
				line_left = null;
			}
			if (m_vLine_right != null) {
				line_right = m_vLine_right.clone();
			} else {
				line_right = null;
			}
			if (m_vVehicle != null) {
				vehicle0 = m_vVehicle.clone();
			} else {
				vehicle0 = null;
			}
		}

		super.onDraw(canvas);

		// vehicle draw
		if (m_bDrawRawImage && speedKmh > 20 ) {
			if (vehicle0 != null && vehicle0.length > 0) {
				start_X = (int)(vehicle0[0].tl().x*scale_width);
				start_Y = (int)(vehicle0[0].tl().y*scale_height);
				
				end_X = (int)(vehicle0[0].br().x*scale_width);
				end_Y = (int)(vehicle0[0].br().y*scale_height);
				
				// The icon is picked from DimenUtils' level for TTCs strictly between 0 and 10 s.
				// Any level other than the four handled draws nothing.
				if(_timeToCollision < 10.00f && _timeToCollision > 0.00f) {
					/* draw bitmap to canvas */
					Bitmap iconBitmap = null;
					switch ( DimenUtils.toLevelFromRatio(_timeToCollision) ) {
					case 6 : iconBitmap = warning_b_icon; break;
					case 7 : iconBitmap = warning_y_icon; break;
					case 8 : iconBitmap = warning_o_icon; break;
					case 9 : iconBitmap = warning_r_icon; break;
					}
					if ( iconBitmap != null ) {
						/* draw ttc text, unit to canvas */
						String ttcText = String.format(Locale.US, "%.1f", _timeToCollision);
						float ttcTextWidth = m_paintTtcTextE.measureText(ttcText);
						float ttcUnitTextWidth = m_paintUnitTextE.measureText("seconds");
						int ttcTextMarginTop = getResources().getDimensionPixelSize(R.dimen.ttc_text_top_margin);
						int ttcUnitTextMarginTop = getResources().getDimensionPixelSize(R.dimen.ttc_unit_text_top_margin);
						
						/* icon draw */
						float iconY = start_Y-iconBitmap.getHeight();
						// Centres the icon over the box as (start_X + end_X - iconWidth) / 2 and
						// sits its bottom on the box top. The text is offset from iconY by
						// dimension margins.
						canvas.drawBitmap(iconBitmap, (end_X+start_X-iconBitmap.getWidth()) / 2, iconY, null);
						/* ttc text draw */
						canvas.drawText(ttcText, (end_X+start_X-ttcTextWidth) / 2.0f, iconY+ttcTextMarginTop, m_paintTtcTextE);
						/* ttc unit text draw */
						canvas.drawText("seconds", (end_X+start_X-ttcUnitTextWidth) / 2.0f, iconY+ttcUnitTextMarginTop, m_paintUnitTextE);
					}		
				}
			} else {
				start_X = 0;
				start_Y = 0;
				end_X = 0;
				end_Y = 0;
			}
		}
		/* : warning Level 할당 */
		warningLDWS = m_iFcws[0];
		if (speedKmh > 20 ) {
			/* left lane draw */
			if (line_left != null && line_left.length > 0) {
				// The segment's endpoints (x, y) and (width, height) are each scaled into screen
				// pixels.
				_leftTop_x = (int)(line_left[0].x*scale_width);
				_leftTop_y = (int)(line_left[0].y*scale_height);
				_rightTop_x = (int)(line_left[0].width*scale_width);
				_rightTop_y = (int)(line_left[0].height*scale_height);
			
				deltaX = _leftTop_x-_rightTop_x;
				deltaY = _leftTop_y - _rightTop_y;
				
				// Line through the two endpoints: a1 = dy/dx and b1 = y - a1*x. For example, (100,
				// 400) and (300, 200) give a1 = -1 and b1 = 500.
				a1 = (float)deltaY/ (float)deltaX;
				b1 = (float)_rightTop_y - a1*(float)_rightTop_x;
			}
			
			/* right lane draw */
			if (line_right != null && line_right .length > 0) {
				_leftBottom_x = (int)(line_right[0].x*scale_width);				
				_leftBottom_y = (int)(line_right[0].y*scale_height);
				_rightBottom_x  = (int)(line_right[0].width*scale_width);
				_rightBottom_y = (int)(line_right[0].height*scale_height);

				deltaX = _leftBottom_x-_rightBottom_x;
				deltaY = _leftBottom_y - _rightBottom_y;
				
				a2 = (float)deltaY/ (float)deltaX;
				b2 = (float)_rightBottom_y - a2*(float)_rightBottom_x;
			}
			
			m_pathLane.reset();
			// When the vehicle box bottom is at or below the left segment's start y, the polygon's
			// near edge moves onto y = end_Y. Each x there is where the corresponding lane line
			// reaches that y, so the fill stops at the vehicle.
			if(end_Y>=_leftTop_y)
			{
				_leftTop_x = (int)((end_Y-b1)/a1);
				_leftBottom_x = (int)((end_Y-b2)/a2);
				
				_leftTop_y = end_Y;
				_leftBottom_y = end_Y;
				
				m_pathLane.moveTo(_leftTop_x, _leftTop_y);
				m_pathLane.lineTo(_rightTop_x, _rightTop_y);
				m_pathLane.lineTo(_rightBottom_x,_rightBottom_y);
				m_pathLane.lineTo(_leftBottom_x, _leftBottom_y);
				m_pathLane.lineTo(_leftTop_x, _leftTop_y);
			}
			else
			{
				// With no clipping, the polygon joins the raw lane endpoints in the same order.
				m_pathLane.moveTo(_leftTop_x, _leftTop_y);
				m_pathLane.lineTo(_rightTop_x, _rightTop_y);
				m_pathLane.lineTo(_rightBottom_x,_rightBottom_y);
				m_pathLane.lineTo(_leftBottom_x, _leftBottom_y);
				m_pathLane.lineTo(_leftTop_x, _leftTop_y);
			}
			canvas.drawPath(m_pathLane, m_paintLane);
		}

		/*
		 * check for debug or not
		 */
		if (SmartPhoneApplication.isDebuggable()) {
			canvas.drawText(String.format(Locale.US,
					"%d ms", m_timeProcess), 
					((int)( 30*scale_width)), ((int)(m_iFrameHeight/6*scale_height)), m_paintTextE);			
		}
	}

	// 화면 회전에 맞게 카메라 표시 방향 설정.
	public void setCameraDisplayOrientation(int face_current_orientation) {
		int degrees = 0;

		if (_cam != null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			switch (face_current_orientation) {
			case Surface.ROTATION_0: degrees = 0;break;
			case Surface.ROTATION_90: degrees = 90;break;
			case Surface.ROTATION_180: degrees = 180;break;
			case Surface.ROTATION_270: degrees = 270;break;
			}
			// (sensor orientation - display rotation + 360) % 360. A 90° sensor with ROTATION_270
			// gives (90 - 270 + 360) % 360 = 180, which turns on frame rotation.
			int result = (info.orientation - degrees + 360) % 360;

			_cam.setDisplayOrientation(result);
			m_iOrientationPreview = result;
		}
	}
	
	public void setDetectorUnion( DetectorUnion dUnion){
		_detectorUnion = dUnion;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
	{
		Camera.Parameters params;
		
		// 프레임과 프리뷰 사이즈가 같도록 화면 사이즈도 결정되어야한다.
		m_iWidthPreview = m_iFrameWidth;
		m_iHeightPreview = m_iFrameHeight;
		// The camera is null when it could not be opened or its preview display not set.
		if (_cam == null) return;
		params = _cam.getParameters();
		// Debuging..
		showCameraInfo(params);
		
		// Set the camera preview size
		params.setPreviewSize(m_iWidthPreview, m_iHeightPreview);
		
		try {			
			params.setPreviewFrameRate(30);
		} catch(Exception e){
			
		}

		params.getPreviewFrameRate();
	
		//day&night mode
		boolean _isNight = updateDayNightState();
		
		if(_isNight)
			params.setExposureCompensation(params.getMaxExposureCompensation()/4);
		else
			params.setExposureCompensation(params.getMaxExposureCompensation()/4);
		
		_exposure = params.getExposureCompensation();
		Log.d("CamPreviewSurface", "!!!!!! exposure :  " +  _exposure + " !!!!!");
		// The preview callback ignores every format other than YV12, and previewFormat stores the
		// value it checks.
		params.setPreviewFormat(ImageFormat.YV12);
		
		previewFormat = params.getPreviewFormat();
	
		_cam.setParameters(params);
		// Autofocus is started only after the preview is running.
		_cam.startPreview();
		/* 초점 설정. */	
		_cam.autoFocus(mCamAutoFocusCallback);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{	
		// The worker thread and handler are created before the camera, so a handler exists once
		// frames start arriving.
		synchronized(this){
			m_threadDraw = new HandlerThread("ADAS_VISION");
			m_threadDraw.start();
			
			m_handlerDraw = new Handler(m_threadDraw.getLooper());
			
			_cam = Camera.open();
			// No back camera: there is no preview to set up.
			if (_cam == null) return;

			try {
				Display display = getDisplay();
				if (display != null) {
					setCameraDisplayOrientation(display.getRotation());

				}

				// Frames reach the callback only after startPreview in surfaceChanged.
				_cam.setPreviewCallback(previewCallback);
				_cam.setPreviewDisplay(holder);
			} catch (IOException exception) {
				// With _cam null, surfaceChanged returns early and no preview starts. The draw
				// thread keeps running until release.
				_cam.release();
				_cam = null;
			}
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		release();
	}
	
	/*
	 * 자동초점 콜백
	 */
	public Camera.AutoFocusCallback mCamAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Retries only after a failure, and no more than five times in all.
			if ( !success && mCurrentAutoFocusStep < 5 ) {
				mCurrentAutoFocusStep += 1;
				_cam.autoFocus(this);
			}
		}
	};
	
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames are dropped until setDetectorUnion has been called and the format is YV12.
			if ( previewFormat == ImageFormat.YV12 && _detectorUnion != null ) {
				/* PASS-1. 우선 프레임에 따라서 회전 필요한지 확인. */
				if ( m_iOrientationPreview == 180 ) {
					/* 회전 필요하면, 상하좌우 회전. */
					m_frame = rotateYV12By180(data, m_iFrameWidth, m_iFrameHeight);
				} else {
					/* 아니면 그대로 사용. */
					m_frame = data;
				}
				// Every frame posts the same task that reads the single m_frame slot. If frames
				// arrive faster than they are processed, a queued run uses whichever frame is
				// newest at that moment.
				m_handlerDraw.post(m_taskProcess);
			}
		}
	};
	//----------------------------------------------------------------------------------------------
	// Name				: m_taskProcess.
	// Description		: 프레임 처리 작업
	//----------------------------------------------------------------------------------------------
	private Runnable m_taskProcess = new Runnable() {
		@Override
		public void run() {
			long processStartMillis;
			long processStopMillis;

			processStartMillis = System.currentTimeMillis();
			Log.d("Debug", "Before Widith  ==  " + m_iFrameWidth + " Height ==  " + m_iFrameHeight);
			Log.d("CamPreviewSurface", "run");
			processFrame(m_iFrameWidth, m_iFrameHeight, m_frame);
			processStopMillis = System.currentTimeMillis();
			// Stored for the debug overlay drawn in onDraw.
			m_timeProcess = processStopMillis - processStartMillis;
			Log.d("CamPreviewSurface", "total process time :" + m_timeProcess);
		}
	};
}
