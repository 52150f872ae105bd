/**
 * Short-lived collision sprite that carries damage and a collision mask, which it clears after its
 * first update. It tests overlap with other sprites using a fixed-point box derived from its
 * current frame.
 */
public final class HitSprite extends Sprite {
	public static final int SIZE = 6 << SWRCApp.fixedShift;

	public int damage;
	// Update counter
	public int counter;
	// Bounds array for collision check
	public int[] bounds;

	public HitSprite(int resourceId) {
		super(resourceId, -1);
		flags |= 8;
		reset();
	}

	public final void reset() {
		damage = 0;
		collisionMask = 0;
		counter = 0;
	}

	/**
	 * Takes the widest and tallest part of the current frame, each plus 7, shifts them into fixed
	 * point and subtracts the offset from all four edges. Only indices 0 to 3 of the six are
	 * filled.
	 */
	public final int[] computeBounds() {
		int[] rect = new int[6];
		int width = 0;
		int height = 0;

		// Compute maximum extent over the frame's parts
		for (int step = 0; step < frameData[countOffset + frameIndex]; ++step) {
			width = Math.max(frameData[widthBase + (frameData[indexBase + frameIndex] & 255) + step] + 7, width);
			height = Math.max(frameData[heightBase + (frameData[indexBase + frameIndex] & 255) + step] + 7, height);
		}

		rect[0] -= offsetX;
		rect[1] -= offsetY;
		rect[2] -= (offsetX - (width << SWRCApp.fixedShift));
		rect[3] -= (offsetY - (height << SWRCApp.fixedShift));
		return rect;
	}

	/**
	 * The mask lasts only through the first update after reset: counter is 0 then, so clearing
	 * starts on the second update.
	 */
	public final void update(int deltaTime) {
		super.update(deltaTime);

		// Clear collisionMask once past the first update
		if (counter > 0 && collisionMask != 0)
			collisionMask = 0;

		// Advance counter
		++counter;
	}

	/**
	 * Needs bounds to be set beforehand. Touching edges count as overlap because both tests use
	 * <=.
	 */
	public final boolean intersects(Sprite sprite) {
		if (Math.max(posY + bounds[1], sprite.top) <= Math.min(posY + bounds[3], sprite.bottom)
				&& Math.max(posX + bounds[0], sprite.left) <= Math.min(posX + bounds[2], sprite.right))
			return true;
		else
			return false;
	}
}
