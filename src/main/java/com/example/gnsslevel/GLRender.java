/*
 * Draws a top-down tilted map for a GLSurfaceView: a grid, coloured coverage strips, reference
 * points, AB guidance lines, numeric labels and a textured vehicle quad, all in the same
 * east/north world units. Callers write the public fields (position, bearing, line endpoints,
 * coverage lists, label points) and each onDrawFrame reads them. onSurfaceCreated loads the
 * vehicle texture and eleven label textures, so setDigitTextureIds has to run before the surface
 * is created. onDrawFrame builds the camera once per frame, then calls the draw helpers in a fixed
 * order, with DrawVehicle last because it changes the modelview matrix without restoring it.
 */
package com.example.gnsslevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.util.SparseArray;

import com.example.gnsslevel.Util.BufferUtil;
import com.example.gnsslevel.Util.LogUtil;
import com.example.gnsslevel.Util.vec2;
import com.example.gnsslevel.Util.vec3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRender implements GLSurfaceView.Renderer {

	// custom variable----------------------------------------------------------
	public float gBearing;	//航向角
	public boolean gShouldRotateMap = false;	//这里指是否根据航向旋转地图
	/**
	 * Used in place of gBearing for the map rotation while gStartNavi is true.
	 */
	public float gGuidanceAngle; // 导航生成的导航航向
	/**
	 * Chooses between gBearing and gGuidanceAngle for the map rotation, and decides whether
	 * DrawABLines runs.
	 */
	public boolean gStartNavi = false;
	public float gToolWidth;
	public boolean gShouldDrawTexture;
	public boolean gFirstTimeDrawABLine;

	public double gRealX;	//真实坐标的东向坐标
	public double gRealY;	//真实坐标的北向坐标
	public vec2 refPoint1 = new vec2(0.2,0.2);
	public vec2 refPoint2 = new vec2(0.3,0.3);
	public boolean gAClicked = false;
	public boolean gBClicked = false;
	public vec2 refABLineP1 = new vec2(0,0);	//基准线点1，在东北天坐标系下
	public vec2 refABLineP2 = new vec2(0,1);	//基准线点2，在东北天坐标系下
	public vec2 currentABLineP1 = new vec2(0,0);		//当前AB线的点1，同样在东北天坐标系下
	public vec2 currentABLineP2 = new vec2(0,0);
	public vec2 currentABLeftLineP1 = new vec2(0,0);	//左侧一组平行线的点1
	public vec2 currentABLeftLineP2 = new vec2(0,0);	//左侧一组平行线点2
	public vec2 currentABLeftLine1P1 = new vec2(0,0);	//左侧二组平行线的点1
	public vec2 currentABLeftLine1P2 = new vec2(0,0);	//左侧二组平行线点2
	public vec2 currentABLeftLine2P1 = new vec2(0,0);	//左侧三组平行线的点1
	public vec2 currentABLeftLine2P2 = new vec2(0,0);	//左侧三组平行线点2
	public vec2 currentABRightLineP1 = new vec2(0,0);	//右侧一组平行线的点1
	public vec2 currentABRightLineP2 = new vec2(0,0);	//右侧一组平行线点2
	public vec2 currentABRightLine1P1 = new vec2(0,0);	//右侧二组平行线的点1
	public vec2 currentABRightLine1P2 = new vec2(0,0);	//右侧二组平行线点2
	public vec2 currentABRightLine2P1 = new vec2(0,0);	//右侧三组平行线的点1
	public vec2 currentABRightLine2P2 = new vec2(0,0);	//右侧三组平行线点2


	public List<vec2> triangleList = new ArrayList<>();

	public List<List<vec2>> gCoverage = new ArrayList<>();
	public SparseArray<List<vec2>> gCurCover = new SparseArray<>();
	public List<SparseArray<List<vec2>>> gTotalCover = new ArrayList<SparseArray<List<vec2>>>();

	// 需要绘制出来的数字标记序列
	public final int gMaxShowPointNum = 200;
	/**
	 * Entries from index 0 up to gShowPointNum - 1 are drawn as labels; gShowPointNum must stay
	 * within gMaxShowPointNum.
	 */
	public vec3 [] gShowPoint = new vec3[gMaxShowPointNum];
	public int gShowPointNum = 0;

	// custom variable----------------------------------------------------------

	public float gEyePosZ = 75;
	private float gRatio;
	private FloatBuffer mTextureBuffer;
	
	private Bitmap mBitmap;
	private Context	context;

	private int resoureid;
	
	private final int gLabelTextureNum = 11;
	/**
	 * Android resource ids for the label bitmaps: indices 0 to 9 are digits and index 10 is the
	 * minus sign drawn by drawNum.
	 */
	private int[] digitTextureIds = new int[gLabelTextureNum] ;
	private int gTextureId;
	

	
	/**
	 * Four (s, t) pairs, one for each vertex of the triangle-strip quads in DrawVehicle and
	 * drawDigit, in the same vertex order.
	 */
	float[] textureCoordinates = {
			0.0f, -1.0f,
			-1.0f, -1.0f,
			0.0f, 0.0f,
			-1.0f, 0.0f
	};
	/**
	 * GL texture names returned by loadTexture for each entry of digitTextureIds; a 0 entry means
	 * that load failed.
	 */
	private int[] gNumTextureId = new int[gLabelTextureNum];

	/**
	 * Keeps the caller's array itself, not a copy, and ignores any array whose length is not
	 * gLabelTextureNum; it only takes effect if called before onSurfaceCreated.
	 */
	public void setDigitTextureIds(int[] textureIds){
		if(textureIds.length != gLabelTextureNum){
			return;
		}
		digitTextureIds = textureIds;
	}
	
	public GLRender(Context context){
		this.context = context;
	}
	
	/**
	 * Fills each of the gMaxShowPointNum slots with a zero vec3; the other two constructors leave
	 * the slots null.
	 */
	public GLRender(Context context, int resoureid ){
		this.context = context;
		this.resoureid = resoureid;
		for(int i=0;i<gMaxShowPointNum;i++){
			gShowPoint[i] = new vec3(0,0,0);
		}
		
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		//如果没有摄像头，那么就手动设置背景颜色
		if(!SysPara.gHasCamera){
			gl.glClearColor(0.3f, 0.5f, 0.3f, 1.0f);
		}
		// Every draw helper passes vertices through glVertexPointer, so the vertex array stays
		// enabled for the life of the context.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY) ;
		
		gTextureId = loadTexture(gl, context, resoureid);
		loadNumTexture(gl,context);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gRatio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// A 30 degree vertical field of view with far plane 550 covers the 400-unit grid
		// half-width seen from gEyePosZ = 75.
		GLU.gluPerspective(gl, 30.0f, gRatio, 0.1f, 550.0f);
		
		
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Degrees to radians (pi / 180).
		float radBearing = gBearing * 0.017453292f;

		// Moves the world so the point 1.6071674 units ahead of the vehicle along the bearing
		// lands at the origin; at bearing 0 this is worldX = -gRealX and worldY = -gRealY - 1.607,
		// and at bearing 90 the offset moves to X instead.
		float worldX =  (float)(-gRealX + Math.sin(radBearing)*(-1.6071674f));
		float worldY =  (float)(-gRealY + (-1.6071674f)*Math.cos(radBearing));

		// 相机放在俯视天顶方向，看原点(0,0,0)
		GLU.gluLookAt(gl, 0.0f, 0.0f, gEyePosZ,  0.0f, 0.0f, 0.0f,  0.0f, 1.0f, 0.0f);
		// GL applies these transforms to vertices in reverse order: translate first, then rotate
		// about Z to turn the map, then tilt 70 degrees about X for the oblique view.
		gl.glRotatef(-70.0f, 1, 0, 0);
		if(!gStartNavi){
			gl.glRotatef(gBearing, 0, 0, 1);
		}
		else{
			gl.glRotatef(gGuidanceAngle, 0, 0, 1);
		}
		gl.glTranslatef(worldX, worldY, 0);

		drawGrid(gl);

		//绘制covarege区域
		DrawCoverge(gl);
		//绘制refpoint
		if(gAClicked){
			DrawPoint(gl,refPoint1);
		}
		if(gBClicked){
			DrawPoint(gl,refPoint2);
		}

		if(gStartNavi){
			//绘制ABLine
			DrawABLines(gl);

		}


		drawShowPoints(gl);

		// Drawn last because it translates and rotates the modelview matrix without pushing it,
		// which would shift anything drawn after it.
		DrawVehicle(gl);
	}


	private void drawGrid(GL10 gl){
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);	//关闭深度测试
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);

		gl.glColor4f(0.6f, 0.6f, 0.6f, 0.2f);
		gl.glLineWidth(1.0f);		//设置当前的线条宽度
		List<Float> vertex = new ArrayList<>();
		float height = (float)gRealY + 400;
		float height_ = (float)gRealY - 400;
		float width = (float)gRealX + 400;
		float width_ = (float)gRealX - 400;
		float line_gap = 15.0f;
		for ( float i = width_ ; i < width ; i += line_gap ){
			vertex.add(i);
			vertex.add(height);
			// Z of 0.1 keeps the grid slightly above the z = 0 plane used by the other geometry.
			vertex.add(0.1f);

			vertex.add(i);
			vertex.add(height_);
			vertex.add(0.1f);
		}
		for ( float i = height_ ; i < height ; i += line_gap ){
			vertex.add(width);
			vertex.add(i);
			vertex.add(0.1f);

			vertex.add(width_);
			vertex.add(i);
			vertex.add(0.1f);
		}
		ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每条线是由2个点组成，每个点是3个float组成
		gl.glDrawArrays(GL10.GL_LINES, 0, vertex.size() / 3);  //以线的形式绘制线，指定开始点和结束点
	}
	
	/**
	 * Draws a 4 by 10 unit textured quad with its rear edge at the vehicle position and its length
	 * along +Y. Rotating by -gBearing cancels the frame's +gBearing map rotation when not
	 * navigating, so the quad points up the screen.
	 */
	public void DrawVehicle(GL10 gl) {
		float vehicleX = (float)gRealX;
		float vehcileY = (float)gRealY;
		gl.glTranslatef(vehicleX, vehcileY, 0);
		gl.glRotatef(-gBearing, 0 ,0, 1);	//使车头始终朝上
		gl.glColor4f(0.9f, 0.1f, 0.3f, 1.0f);

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE,GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glBindTexture(GL10.GL_TEXTURE_2D,gTextureId);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// mTextureBuffer is filled by setTextureCoordinates in loadTexture; if every texture load
		// failed it is still null here.
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,mTextureBuffer);

		List<Float> vertex = new ArrayList<>(12);
		// 拖拉机是长边10m，短边4m
		vertex.add(-2.0f);   //第一个点X坐标
		vertex.add(10.0f);  //Y坐标
		vertex.add(0.0f);  //Z坐标

		vertex.add(2.0f);   //第二个点X坐标
		vertex.add(10.0f);  //Y坐标
		vertex.add(0.0f);  //Z坐标

		vertex.add(-2.0f);
		vertex.add(0.0f);
		vertex.add(0.0f);

		vertex.add(2.0f);
		vertex.add(0.0f);
		vertex.add(0.0f);

		ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每个点是3个float组成

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.size()/3);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Draws the current AB line in red at width 3, then the three left and three right parallels
	 * in light grey as one GL_LINES batch of 12 vertices (6 segments). Endpoints are read as they
	 * stand; this method computes none of them.
	 */
	public void DrawABLines(GL10 gl){
		gl.glDisable(GL10.GL_BLEND);
		gl.glColor4f(1.0f, 0.2f, 0.2f, 1.0f);
        gl.glLineWidth(3.0f);		//设置当前的线条宽度
		List<Float> vertex = new ArrayList<>();
		vertex.add( (float)currentABLineP1.easting);
		vertex.add( (float)currentABLineP1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABLineP2.easting);
		vertex.add( (float)currentABLineP2.northing);
		vertex.add(0.0f);

		ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每点画线需要3个float
		gl.glDrawArrays(GL10.GL_LINES, 0, vertex.size() / 3);  //以线的形式绘制线，指定开始点和结束点
//画左边平行线
		vertex.clear();
		gl.glColor4f(0.9f, 0.9f, 0.9f, 1.0f);
		vertex.add( (float)currentABLeftLineP1.easting);
		vertex.add( (float)currentABLeftLineP1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABLeftLineP2.easting);
		vertex.add( (float)currentABLeftLineP2.northing);
		vertex.add(0.0f);

		vertex.add( (float)currentABLeftLine1P1.easting);
		vertex.add( (float)currentABLeftLine1P1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABLeftLine1P2.easting);
		vertex.add( (float)currentABLeftLine1P2.northing);
		vertex.add(0.0f);

		vertex.add( (float)currentABLeftLine2P1.easting);
		vertex.add( (float)currentABLeftLine2P1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABLeftLine2P2.easting);
		vertex.add( (float)currentABLeftLine2P2.northing);
		vertex.add(0.0f);
//画右边平行线
		vertex.add( (float)currentABRightLineP1.easting);
		vertex.add( (float)currentABRightLineP1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABRightLineP2.easting);
		vertex.add( (float)currentABRightLineP2.northing);
		vertex.add(0.0f);

		vertex.add( (float)currentABRightLine1P1.easting);
		vertex.add( (float)currentABRightLine1P1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABRightLine1P2.easting);
		vertex.add( (float)currentABRightLine1P2.northing);
		vertex.add(0.0f);

		vertex.add( (float)currentABRightLine2P1.easting);
		vertex.add( (float)currentABRightLine2P1.northing);
		vertex.add(0.0f);
		vertex.add( (float)currentABRightLine2P2.easting);
		vertex.add( (float)currentABRightLine2P2.northing);
		vertex.add(0.0f);

		data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每点画线需要3个float
		gl.glDrawArrays(GL10.GL_LINES, 0, vertex.size() / 3);  //以线的形式绘制线，指定开始点和结束点

	}

	/**
	 * Draws one 10-pixel blue point at the given east/north position on the z = 0 plane.
	 */
	private void DrawPoint(GL10 gl,vec2 point){
		gl.glDisable(GL10.GL_BLEND);
		gl.glColor4f(0.2f, 0.2f, 1.0f, 1.0f);
		gl.glPointSize(10.0f);
		List<Float> vertex = new ArrayList<>();
		vertex.add( (float)point.easting);
		vertex.add( (float)point.northing);
		vertex.add(0.0f);

		ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每个点是3个float组成
		gl.glDrawArrays(GL10.GL_POINTS, 0, vertex.size() / 3);  //以点的形式绘制，指定开始点和结束点
	}

	/**
	 * Each element of gTotalCover is drawn from only its first key/value pair: the key picks the
	 * colour and the point list is drawn as a triangle strip. Every three consecutive points form
	 * a triangle, so n points give n - 2 triangles.
	 */
	private void DrawCoverge(GL10 gl) {
		gl.glDisable(GL10.GL_BLEND);
		for(int i = 0; i<gTotalCover.size();i++){
			// A strip needs at least three vertices, so shorter lists draw nothing and are
			// skipped.
			if(gTotalCover.get(i).valueAt(0).size()<3){
				continue;
			}

			List<Float> vertex = new ArrayList<>();
			// 按第一个键值 flag 选择颜色
			switch(gTotalCover.get(i).keyAt(0)){
				case 1:							//flag = 1
					gl.glColor4f(0f,0.11f,0.25f,1.0f);
					break;

				case 5:							//flag = 5
					gl.glColor4f(0.98f,0.12f,0f,1.0f);
					break;

				case 2:							//flag = 2
					gl.glColor4f(0f,0.74f, 0.67f,1.0f);
					break;
				case 4:							//flag = 4
					gl.glColor4f(0.92f,0.65f, 0f,1.0f);
					break;

				default:
					// Any key other than 1, 2, 4 or 5 falls back to this green.
					gl.glColor4f(0.56f,0.74f, 0.56f,1.0f);

			}



			for(int j= 0;j<gTotalCover.get(i).valueAt(0).size();j++)
			{
				vertex.add((float)gTotalCover.get(i).valueAt(0).get(j).easting);
				vertex.add((float)gTotalCover.get(i).valueAt(0).get(j).northing);
				vertex.add(0.0f);
			}

			ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每个点是3个float组成
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.size()/3);

		}
	}

	
	public GLRender() {
	}
	
	/**
	 * GL needs a direct buffer in native byte order, 4 bytes per float; resetting the position to
	 * 0 makes GL read from the first coordinate.
	 */
	protected void setTextureCoordinates(float[] textureCoords) {
		ByteBuffer byteBuff = ByteBuffer.allocateDirect(textureCoords.length * 4);
	    byteBuff.order(ByteOrder.nativeOrder());
	     
	    mTextureBuffer = byteBuff.asFloatBuffer();
	    mTextureBuffer.put( textureCoords );
	    mTextureBuffer.position(0);
	}
	
	
	
	
	
	/**
	 * Returns a GL texture name for the resource, or 0 if no name could be generated or the bitmap
	 * could not be decoded. Each successful call also rebuilds mTextureBuffer from the same
	 * textureCoordinates.
	 */
	private int loadTexture(final GL10 gl, final Context context,final int resid) {
		
		final int [] textureHandle = new int[1];
		
		gl.glGenTextures(1, textureHandle, 0);
		if(textureHandle[0] == 0){
			return 0;
		}
	    // Create Nearest Filtered Texture
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Without this the bitmap would be scaled to the screen density and not keep its source
		// pixel size.
		options.inScaled = false; // No pre-scaling
		options.inPremultiplied = false;
		
	    mBitmap = BitmapFactory.decodeResource(context.getResources(), resid,options);
		
		if(mBitmap == null){
			gl.glDeleteTextures(1, textureHandle, 0);
			LogUtil.i("glTexture", "bitmap is null");
			return 0;
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle[0]);
		                     
		gl.glTexParameterx(GL10.GL_TEXTURE_2D,
	            GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
	            
	    gl.glTexParameterx(GL10.GL_TEXTURE_2D,
	            GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
	    
		// The bitmap can be recycled right after upload because GL holds its own copy of the
		// pixels.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
		mBitmap.recycle(); 					
	    setTextureCoordinates(textureCoordinates);
	    return textureHandle[0];
	        
	}	

	/**
	 * Loads all 11 label textures in digitTextureIds order, so gNumTextureId[i] matches the glyph
	 * at index i.
	 */
	private void loadNumTexture(final GL10 gl, final Context context){
		for(int i=0;i<gLabelTextureNum;i++){
			gNumTextureId[i] = loadTexture(gl,context,digitTextureIds[i]);
			LogUtil.i("myGlRender","load texture id "+ i +": "+ gNumTextureId[i]);
		}
	}

	/**
	 * Same quad as drawDigit, but it logs the texture id and turns depth testing back on
	 * afterwards.
	 */
	private void drawDigit2(GL10 gl, int number, float x, float y, float deg){
		gl.glColor4f(0.9f, 0.9f, 0.3f, 1.0f);
		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, gNumTextureId[number]);
		LogUtil.i("myGlRender",number + " texture id: " +gNumTextureId[number]);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

		List<Float> vertex = new ArrayList<>(12);
		// 数字标记宽1m，高2m
		vertex.add(x+0.5f);   //第一个点X坐标
		vertex.add(y+2.0f);  //Y坐标
		vertex.add(0.0f);  //Z坐标

		vertex.add(x-0.5f);   //第二个点X坐标
		vertex.add(y+2.0f);  //Y坐标
		vertex.add(0.0f);  //Z坐标

		vertex.add(x+0.5f);
		vertex.add(y);
		vertex.add(0.0f);

		vertex.add(x-0.5f);
		vertex.add(y);
		vertex.add(0.0f);


		ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每个点是3个float组成

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.size()/3);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}


	/**
	 * Draws a 1 by 2 unit textured quad for glyph number, with its bottom edge centred at (x, y);
	 * the deg argument is not read.
	 */
	private void drawDigit(GL10 gl, int number, float x, float y, float deg){

		gl.glColor4f(0.9f, 0.9f, 0.3f, 1.0f);

		gl.glEnable(GL10.GL_BLEND);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glBindTexture(GL10.GL_TEXTURE_2D,gNumTextureId[number]);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2,GL10.GL_FLOAT,0,mTextureBuffer);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		
		List<Float> vertex = new ArrayList<>(12);
		// 数字标记宽1m，高2m
		vertex.add(x+0.5f);   //第一个点X坐标
		vertex.add(y+2.0f);  //Y坐标
		vertex.add(0.0f);  //Z坐标

		vertex.add(x-0.5f);   //第二个点X坐标
		vertex.add(y+2.0f);  //Y坐标
		vertex.add(0.0f);  //Z坐标

		vertex.add(x+0.5f);
		vertex.add(y);
		vertex.add(0.0f);

		vertex.add(x-0.5f);
		vertex.add(y);
		vertex.add(0.0f);


		ByteBuffer data = BufferUtil.list2ByteBuffer(vertex);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, data);  //指定点的坐标数据，每个点是3个float组成

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertex.size()/3);

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	// 从个位开始向左逐位绘制，负数最后绘制负号（纹理序号10）
	private void drawNum(GL10 gl,int _num,float x,float y,float deg){
		boolean isMinus = _num < 0;
		int num = Math.abs(_num);
		do{
			drawDigit(gl,num % 10,x,y,deg);
			x -= 0.6f;
			num /= 10;
		}while (num > 0);
		if(isMinus ){
			drawDigit(gl,gLabelTextureNum -1,x,y,deg);
		}
	}

	/**
	 * Labels show heading times 100, truncated toward zero; a heading of 1.237 becomes 123 and
	 * -0.059 becomes -5.
	 */
	private void drawShowPoints(GL10 gl){
		for(int i=0;i<this.gShowPointNum;i++){
			vec3 p = this.gShowPoint[i];
			drawNum(gl,(int)(p.heading*100),(float)p.easting,(float)p.northing,1);
		}
	}

}
