/*
 * Loads a PNG resource into an image and reads an optional animation chunk into frame tables:
 * per-sequence step counts, first frames and delays, plus per-frame x offsets, sizes and anchor
 * points. If loadPalette has been run, a palette chunk can be overwritten from the shared palette
 * package before the image is decoded. setFrame picks a sequence, and update counts frameTimer
 * down to step through it. At the end of a sequence, update sends message 201 to handleEvent,
 * which by default loops back to step 0. paint clips to the current frame's size and shifts the
 * image left by that frame's x offset, so only that frame shows; positions are fixed point,
 * shifted by SWRCApp.fixedShift.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite loaded from a packed resource. Manages frame data,
 * per-frame point sets and palettes, and supports manual frame seeking
 * and event-driven animations.
 */
public class Sprite
{
	/**
	 * The top 16 bits hold the resource's byte length, which load reads; for example 0x01230005
	 * gives 0x0123 = 291 bytes.
	 */
	public int resourceId;
	public int paletteIndex;

	public int pickupKind;
	public int pickupAmount;

	public Component parent;
	public int flags;

	public int offsetX;
	public int offsetY;
	public int posX;
	public int posY;
	public int depth;
	public int width;
	public int height;

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Sprite handler;

	public int tag;
	public int collisionMask;

	/**
	 * Table layout: sequenceCount step counts (countOffset 0), then first-frame indices
	 * (indexBase), then delays (delayBase), then 2 bytes of x offset per frame, then widths
	 * (widthBase) and heights (heightBase).
	 */
	public byte[] frameData;
	public int countOffset;
	public int indexBase;
	public int delayBase;
	public int widthBase;
	public int heightBase;
	public int unusedBase;
	public int unusedIndex;
	public int frameCount;

	public short[] xOffsets;
	/**
	 * Anchor point per point set and frame, in pixels; only set 0 sets offsetX/offsetY.
	 */
	public byte[][] pointX; // m_pPointSetX
	public byte[][] pointY; // m_pPointSetY

	public int sequenceCount;

	private int headerWidth;
	private int headerHeight;

	public Image image;
	public int imageHeight;

	/**
	 * Holds the current sequence number, not a frame number; the frame is the sequence's first
	 * frame plus frameStep.
	 */
	public int frameIndex;
	public int frameStep;
	public int frameTimer;
	/**
	 * Milliseconds per step, 1000 divided by the sequence's delay byte; 0 holds the current frame.
	 */
	public int frameDuration;

	/**
	 * Scratch bytes for assembling chunk lengths and types in parseData.
	 */
	private byte byte0, byte1, byte2, byte3;

	// Global palette package data
	public static int paletteLength;
	/**
	 * Byte offset in paletteData of each palette, indexed by paletteIndex.
	 */
	public static int[] paletteOffsets;
	public static byte[] paletteData;

	/**
	 * Constructs an empty sprite bound to no resource.
	 */
	public Sprite() {
		resourceId=-1;
		paletteIndex=-1;
	}

	/**
	 * Constructs a sprite for the given resource and palette.
	 */
	public Sprite(int resource_id,int palette_index) {
		resourceId=resource_id;
		paletteIndex=palette_index;
		flags|=0x12;
	}

	/**
	 * Sets world placement and depth for the sprite bounds.
	 */
	public final void setPlacement(int x,int y,int new_depth)
	{
		// Only a depth change marks the parent with 0x20; a move alone does not.
		if(depth!=new_depth && parent!=null) {
			parent.flags|=0x20;
		}
		posX=x;
		posY=y;
		depth=new_depth;
		updateBounds();
	}

	/**
	 * Sets the sprite size and updates derived bounds.
	 */
	public final void setSize(int w,int h)
	{
		// Builds right and bottom from the current left and top, without updateBounds, so offsets
		// are not applied again here.
		width=w;
		height=h;
		right=left+width;
		bottom=top+height;
	}

	/**
	 * Parses a PNG sprite resource: reads the animation chunk, patches the
	 * palette chunk and creates the image.
	 */
	private final void parseData(byte[] buffer,int offset,int length)
	{
		int chunk_length=0;
		int total_frames = 0;
		int point_sets=0;
		int width_start=0;
		int height_start=0;
		int data_offset=0;
		int chunk=offset+8; // skip the 8-byte file signature
		// Each PNG chunk takes 12 bytes plus its data: a 4-byte length, a 4-byte type, the data
		// and a 4-byte CRC.
		for(;chunk<length;chunk+=12+chunk_length) {
			int index=chunk;
			int data_length;
			byte0=buffer[index];
			byte1=buffer[index+1];
			byte2=buffer[index+2];
			byte3=buffer[index+3];
			// Read as little-endian and then byte-swapped, which amounts to a big-endian read;
			// bytes 00 00 00 0D give 13.
			chunk_length=(byte0&255)|((byte1&255)<<8)|((byte2&255)<<16)|((byte3&255)<<24);
			// chunk length and type are stored big-endian
			chunk_length=((chunk_length>>24)&255)|(((chunk_length>>16)&255)<<8)|(((chunk_length>>8)&255)<<16)|((chunk_length&255)<<24);
			byte0=buffer[index+4];
			byte1=buffer[index+5];
			byte2=buffer[index+6];
			byte3=buffer[index+7];
			int chunk_type=(byte0&255)|((byte1&255)<<8)|((byte2&255)<<16)|((byte3&255)<<24);
			if((chunk_type=((chunk_type>>24)&255)|(((chunk_type>>16)&255)<<8)|(((chunk_type>>8)&255)<<16)|((chunk_type&255)<<24))==0x6D414E4D) { // animation chunk
				index+=8;
				// After skipping the length and type, index points at the chunk data: byte 1 is
				// width, byte 2 is height, byte 3 is the sequence count and byte 4 is the
				// point-set count.
				width=((buffer[index+1]&255)<<SWRCApp.fixedShift);
				height=((buffer[index+2]&255)<<SWRCApp.fixedShift);
				headerWidth=(buffer[index+1]&255);
				headerHeight=(buffer[index+2]&255);
				sequenceCount=(buffer[index+3]&255);
				for(int z=0;z<sequenceCount;z++) {
					// Per-sequence frame counts start at header byte 6, and total_frames is their
					// sum; for example, counts 3 and 2 give 5 frames.
					total_frames+=(buffer[z+index+5+1]&255);
				}
				point_sets=(buffer[index+4]&255);
				index+=6;
				// For example, 2 sequences and 5 frames give 2+2+2+5+5+10 = 26 bytes, copied from
				// data byte 6 onward, where the step counts begin.
				data_length=sequenceCount+sequenceCount+sequenceCount+total_frames+total_frames+(total_frames<<1);
				this.frameData=new byte[data_length];
				this.countOffset=0;
				data_offset+=sequenceCount;
				// frameData: per-sequence counts, first frames and delays, then per-frame x offsets, widths and heights
				System.arraycopy(buffer,index,frameData,0,data_length);
				// These three loops move index past the counts, first frames and delays, so the x
				// offsets are read next.
				for(int z=0;z<sequenceCount;z++) {
					index++;
				}
				this.indexBase=data_offset;
				data_offset+=sequenceCount;
				for(int z=0;z<sequenceCount;z++) {
					index++;
				}
				this.delayBase=data_offset;
				data_offset+=sequenceCount;
				for(int z=0;z<sequenceCount;z++) {
					index++;
				}
				data_offset+=(total_frames<<1);
				this.widthBase=data_offset;
				data_offset+=total_frames;
				this.heightBase=data_offset;
				data_offset+=total_frames;
				// With 2 sequences and 5 frames the bases are indexBase 2, delayBase 4, widthBase
				// 16, heightBase 21 and unusedBase 26.
				this.unusedBase=data_offset;
				this.xOffsets=new short[total_frames];
				data_offset+=(point_sets*total_frames);
				this.frameCount=point_sets;
				for(int z=0;z<total_frames;z++) {
					// Each x offset is a signed big-endian 16-bit value; bytes FF FE give -2.
					this.xOffsets[z]=(short)((buffer[index]<<8)&0xFF00);
					index++;
					this.xOffsets[z]|=((short)(buffer[index]&0x00FF));
					index++;
				}
				width_start=index;
				index+=total_frames;
				height_start=index;
				index+=total_frames;
				if(point_sets!=0) {
					pointX=new byte[point_sets][];
					pointY=new byte[point_sets][];
					// Each set stores every frame's X bytes first, then every frame's Y bytes, as
					// signed bytes.
					for(int set=0;set<point_sets;set++) {
						pointX[set]=new byte[total_frames];
						for(int frame=0;frame<total_frames;frame++) {
							pointX[set][frame]=buffer[index];
							index++;
						}
						pointY[set]=new byte[total_frames];
						for(int frame=0;frame<total_frames;frame++) {
							pointY[set][frame]=buffer[index];
							index++;
						}
					}
				}
				// Starts on sequence 0, which sets the size and bounds from its first frame.
				setFrame(0);
			} else if(chunk_type==0x504C5445 && 0<=this.paletteIndex && this.paletteIndex<paletteOffsets.length) { // palette chunk
				// Overwrites 60 bytes starting at the chunk's own length field. This happens
				// before createImage, so the decoded image uses the replaced bytes.
				System.arraycopy(paletteData,paletteOffsets[this.paletteIndex],buffer,index,60);
			}
		}

		try {
			image=Image.createImage(buffer,offset,length);
		} catch(Exception e) {
			if(SWRCApp.debugLog) {
				System.out.println("Problem creating Image");
				e.printStackTrace();
			}
		}
		imageHeight=image.getHeight();
		// With no animation chunk the size is still 0, so the whole image is used and 0x10 is
		// cleared to keep update from animating.
		if(this.width==0 && this.height==0) {
			this.width=image.getWidth()<<SWRCApp.fixedShift;
			this.height=imageHeight<<SWRCApp.fixedShift;
			this.flags&=~0x10;
		}
	}

	/**
	 * Jumps to a specific animation frame and updates offsets.
	 */
	public final void setFrame(int sequence)
	{
		if(this.frameData[delayBase+sequence]==0) {
			this.frameDuration=0;
		} else if(this.frameData[delayBase+sequence]!=this.frameData[delayBase+this.frameIndex] || this.frameDuration==0) {
			// The delay byte is a rate in frames per second; 10 gives 100 ms. The duration is
			// recomputed only when the new delay differs from the current sequence's or the
			// duration is 0.
			this.frameDuration=1000/(this.frameData[delayBase+sequence]&255);
		}

		this.frameTimer=this.frameDuration;
		this.frameIndex=sequence;
		this.frameStep=0;

		// frameStep is 0 here, so this is the sequence's first frame.
		int index=(this.frameData[indexBase+this.frameIndex]&255)+frameStep;
		try {
			if(this.pointX!=null) {
				this.offsetX=this.pointX[0][index]<<SWRCApp.fixedShift;
				this.offsetY=this.pointY[0][index]<<SWRCApp.fixedShift;
			} else {
				this.offsetX=0;
				this.offsetY=0;
			}
		} catch(Exception e) {
			if(SWRCApp.debugLog) {
				e.printStackTrace();
				System.err.println("iFrame "+index);
				System.err.println("m_pPointSetX.length "+this.pointX.length);
				System.err.println("m_pPointSetX[0].length "+this.pointX[0].length);
				System.err.println("m_pPointSetY[0].length "+this.pointY[0].length);
			}
		}

		this.width=(this.frameData[widthBase+index]&255)<<SWRCApp.fixedShift;
		this.height=(this.frameData[heightBase+index]&255)<<SWRCApp.fixedShift;
		updateBounds();
	}

	/**
	 * Seeks to a specific step within the current sequence.
	 */
	public final void seekFrame(int step)
	{
		this.frameStep=step;
		// Nothing checks that step lies within the sequence's step count.
		int index=(this.frameData[indexBase+this.frameIndex]&255)+this.frameStep;
		if(this.pointX!=null) {
			this.offsetX=this.pointX[0][index]<<SWRCApp.fixedShift;
			this.offsetY=this.pointY[0][index]<<SWRCApp.fixedShift;
		} else {
			this.offsetX=0;
			this.offsetY=0;
		}
		this.width=(this.frameData[widthBase+index]&255)<<SWRCApp.fixedShift;
		this.height=(this.frameData[heightBase+index]&255)<<SWRCApp.fixedShift;
		updateBounds();
	}

	/**
	 * Copies sprite data and loaded frame information from another sprite.
	 */
	public final void copyFrom(Sprite sprite)
	{
		this.flags=sprite.flags;
		this.tag=sprite.tag;

		this.offsetX=sprite.offsetX;
		this.offsetY=sprite.offsetY;
		this.posX=sprite.posX;
		this.posY=sprite.posY;
		this.depth=sprite.depth;
		this.width=sprite.width;
		this.height=sprite.height;
		this.left=sprite.left;
		this.top=sprite.top;
		this.right=sprite.right;
		this.bottom=sprite.bottom;

		// Frame tables and the image are shared with the source sprite. resourceId, paletteIndex,
		// parent, handler, the pickup fields, collisionMask and imageHeight are not copied.
		this.frameData=sprite.frameData;
		this.xOffsets=sprite.xOffsets;

		this.frameIndex=sprite.frameIndex;
		this.frameStep=sprite.frameStep;
		this.frameTimer=sprite.frameTimer;
		this.frameDuration=sprite.frameDuration;

		this.sequenceCount=sprite.sequenceCount;
		this.headerWidth=sprite.headerWidth;
		this.headerHeight=sprite.headerHeight;

		this.image=sprite.image;

		this.countOffset=sprite.countOffset;
		this.indexBase=sprite.indexBase;
		this.delayBase=sprite.delayBase;
		this.widthBase=sprite.widthBase;
		this.heightBase=sprite.heightBase;
		this.unusedBase=sprite.unusedBase;
		this.unusedIndex=sprite.unusedIndex;
		this.frameCount=sprite.frameCount;

		if(sprite.pointX!=null) {
			// New outer arrays, but each row is the source's own array.
			this.pointX=new byte[sprite.pointX.length][];
			this.pointY=new byte[sprite.pointY.length][];
			for (int i=0;i<sprite.pointX.length;i++) {
				this.pointX[i]=sprite.pointX[i];
				this.pointY[i]=sprite.pointY[i];
			}
		}
	}

	/**
	 * Handles sprite-specific events (base implementation).
	 */
	public boolean handleEvent(Sprite sender,int msg,Object param,int value)
	{
		boolean rc=false;
		// If the handler returns true, the default handling below is skipped.
		if(handler!=null) {
			rc=handler.handleEvent(sender,msg,param,value);
		}
		if(!rc && this.frameData!=null) {
			switch(msg) {
			case 201:
				// Loops to the start: with 4 steps and frameStep 3, 3-4+1 gives 0.
				this.frameStep-=this.frameData[this.countOffset+this.frameIndex]&255;
				this.frameStep++;
				int index=(this.frameData[indexBase+this.frameIndex]&255)+this.frameStep;
				if(this.pointX!=null) {
					this.offsetX=this.pointX[0][index]<<SWRCApp.fixedShift;
					this.offsetY=this.pointY[0][index]<<SWRCApp.fixedShift;
				} else {
					this.offsetX=0;
					this.offsetY=0;
				}
				this.width=(this.frameData[widthBase+index]&255)<<SWRCApp.fixedShift;
				this.height=(this.frameData[heightBase+index]&255)<<SWRCApp.fixedShift;
				updateBounds();
			break;
			}
		}
		return rc;
	}

	/**
	 * Advances the current sprite animation.
	 */
	public void update(int elapsed)
	{
		// A frame duration of 0 holds the frame (setFrame gives it for a delay byte of 0).
		if((this.flags&0x00000010)!=0 && this.frameDuration!=0) {
			this.frameTimer-=elapsed;
			if(this.frameTimer<=0) {
				// Resets to a full duration, so any overshoot past 0 is dropped.
				this.frameTimer=this.frameDuration;
				// On the last step, the wrap is left to handleEvent (0xc9 = 201), so a handler can
				// override it.
				if((this.frameStep+1)>=(this.frameData[countOffset+this.frameIndex]&255)) {
					handleEvent(this,0xc9,null,this.frameIndex);
				} else {
					this.frameStep++;
					int iFrame=(this.frameData[indexBase+this.frameIndex]&255)+this.frameStep;
					if(this.pointX!=null) {
						this.offsetX=this.pointX[0][iFrame]<<SWRCApp.fixedShift;
						this.offsetY=this.pointY[0][iFrame]<<SWRCApp.fixedShift;
					} else {
						this.offsetX=0;
						this.offsetY=0;
					}
					this.width=(this.frameData[widthBase+iFrame]&255)<<SWRCApp.fixedShift;
					this.height=(this.frameData[heightBase+iFrame]&255)<<SWRCApp.fixedShift;
					updateBounds();
				}
			}
		}
	}

	/**
	 * Loads the sprite's resource data unless the app already handles this sprite.
	 */
	public int load(int progress)
	{
		// If mergeActor returns true, nothing is read and addActor is not called.
		if(this.resourceId!=-1 && SWRCApp.instance.mergeActor(this)==false) {
			int resource_length=(resourceId&0xffff0000)>>>16;
			InputStream is;
			if((is=SWRCApp.openResource(resourceId))!=null) {
				try {
					byte[] buffer=new byte[resource_length];
					SWRCApp.readResource(is,buffer,resource_length);
					is.close();
					if(SWRCApp.forceGc) System.gc();
					parseData(buffer,0,resource_length);
					if(SWRCApp.forceGc) System.gc();
				} catch(Exception e) {
					if(SWRCApp.debugLog) e.printStackTrace();
				}
			} else if(SWRCApp.debugLog) {
				System.out.println("SWRCObject: null input stream for resource "+resourceId);
			}
			// Registered even when the stream was null or parsing threw.
			SWRCApp.instance.addActor(this);
		}
		return(100);
	}

	/**
	 * Draws the current sprite frame and optional bounds.
	 */
	public void paint(Graphics g)
	{
		int origClipX=g.getClipX();
		int origClipY=g.getClipY();
		int origClipW=g.getClipWidth();
		int origClipH=g.getClipHeight();
		if(this.frameData!=null) {
			int index=(this.frameData[indexBase+this.frameIndex]&255)+frameStep;
			int iClipW=(this.frameData[widthBase+index]&255);
			int iClipH=(this.frameData[heightBase+index]&255);
			int iX=this.left>>SWRCApp.fixedShift;
			int iY=this.top>>SWRCApp.fixedShift;
			if(parent!=null) {
				iX+=parent.posX>>SWRCApp.fixedShift;
				iY+=parent.posY>>SWRCApp.fixedShift;
			}
			// The clip uses the frame's pixel size at its screen position, offset by the parent's
			// position.
			g.setClip(iX,iY,iClipW,iClipH);
			// Shifting the whole image left by the frame's x offset brings that frame under the
			// clip.
			iX-=xOffsets[index];
			g.drawImage(image,iX,iY,0);
		}

		if(SWRCApp.debugLog && (flags&4)!=0) {
			int iX=this.left;
			int iY=this.top;
			if(parent!=null) {
				iX+=parent.posX;
				iY+=parent.posY;
			}
			iX=iX>>SWRCApp.fixedShift;
			iY=iY>>SWRCApp.fixedShift;
			g.setColor(0x00ff00ff);
			g.drawRect(iX,iY,(this.width>>SWRCApp.fixedShift)-1,(this.height>>SWRCApp.fixedShift)-1);
		}
		// Restores the caller's clip that was saved on entry.
		g.setClip(origClipX,origClipY,origClipW,origClipH);
	}

	/**
	 * Returns true when this sprite's bounds overlap another sprite.
	 */
	public boolean intersects(Sprite obj)
	{
		// Edges that only touch count as overlapping: bottom 10 against top 10 returns true.
		if(Math.max(this.top,obj.top)>Math.min(this.bottom,obj.bottom)) {
			return false;
		} else if(Math.max(this.left,obj.left)>Math.min(this.right,obj.right)) {
			return(false);
		} else {
			return(true);
		}
	}

	/**
	 * Recomputes rectangular bounds from position, size, and offset.
	 */
	public void updateBounds()
	{
		this.left=this.posX;
		this.top=this.posY;
		this.right=this.posX+this.width;
		this.bottom=this.posY+this.height;

		// The anchor offset moves the box up and left; posX 100, width 20 and offsetX 5 give left
		// 95 and right 115.
		this.left-=offsetX;
		this.top-=offsetY;
		this.right-=offsetX;
		this.bottom-=offsetY;
	}

	/**
	 * Loads palette package data from a packed resource.
	 */
	public final static void loadPalette(int palette_package_resource)
	{
		if(palette_package_resource!=-1) {
			paletteLength=(palette_package_resource&0xffff0000)>>>16;
			int resource_length=paletteLength;
			InputStream is;
			if((is=SWRCApp.openResource(palette_package_resource))!=null) {
				paletteData=new byte[resource_length];
				try {
					SWRCApp.readResource(is,paletteData,resource_length);
					is.close();
				} catch(Exception e) {
					if(SWRCApp.debugLog) {
						System.err.println("Error loading palette package "+palette_package_resource);
						e.printStackTrace();
					}
					paletteData=null;
				}
			}
			if(paletteData!=null) {
				// Byte 0 gives the palette count. Entry i's offset is big-endian in bytes 2i+1 and
				// 2i+2; entry 1 uses bytes 3 and 4.
				paletteOffsets=new int[paletteData[0]];
				for(int index=0;index<paletteOffsets.length;index++) {
					paletteOffsets[index]=(paletteData[(index<<1)+2]&255);
					paletteOffsets[index]|=((paletteData[(index<<1)+1]&255)<<8);
					if(SWRCApp.debugLog) {
						System.err.println("palette package offset "+index+" is "+paletteOffsets[index]);
					}
				}
			}
		}
	}

}
