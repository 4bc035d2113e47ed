/*
 * Draws and animates sprites on an area, placing each one at a fraction of the view's width and
 * height. Sprites sit in six layers. Each layer is a SparseArray keyed by a caller-given id,
 * paired with a list of those ids sorted by y, and changes to both happen while holding that
 * SparseArray's lock. onDraw paints the layers in a fixed order so later layers cover earlier
 * ones, and dispatchTap searches them in reverse. Movers run a wander loop that drifts them around
 * a home point, re-sorting and redrawing on each animation frame.
 */
package com.galleto.gms.activities;

import com.galleto.gms.R;

import app.core.ImageLoader;
import app.core.GridMath;
import app.core.SpeciesData;

import app.cards.AppUtils;
import app.cards.BooleanAction;
import app.cards.RatingPair;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AreaView extends View {
	/**
	 * One Rect is reused for every sprite draw; it is overwritten before each setBounds call.
	 */
	Rect bounds;
	/**
	 * Scratch pixel coordinates shared by drawSprite and hitTest. Each call overwrites them.
	 */
	int drawX, drawY;
	Drawable currentDrawable;
	private int viewWidth;
	private int viewHeight;
  /**
   * Set by a long click so that the next ACTION_UP is consumed without dispatching a tap.
   */
  public boolean longPressed = false;
  private long lastDrawTime = -1;
	
	private final SparseArray markers = new SparseArray();
	private final SparseArray labels = new SparseArray();
	private final SparseArray badges = new SparseArray();
	private final SparseArray movers = new SparseArray();
	private final SparseArray tiles = new SparseArray();
	private final SparseArray overlays = new SparseArray();
	
	/**
	 * This order sets the paint order in onDraw, the reverse order for taps, and the pairing with
	 * layerOrders by index.
	 */
	private final SparseArray[] layers = { markers, labels, badges, movers, tiles, overlays };
	
	// draw order of the keys of each layer, sorted by sprite y
	
	private final List markerOrder = new ArrayList();
	private final List labelOrder = new ArrayList();
	private final List badgeOrder = new ArrayList();
	private final List moverOrder = new ArrayList();
	private final List tileOrder = new ArrayList();
	private final List overlayOrder = new ArrayList();
	
	private final List[] layerOrders = {markerOrder, labelOrder, badgeOrder, moverOrder, tileOrder, overlayOrder};
	
  /**
   * Sprite sizes in pixels. Sprite keeps half of each size, so an odd size loses one pixel.
   */
  private final int markerSize = AppUtils.dpToPxWith(34, getResources()), smallSize = AppUtils.dpToPxWith(22, getResources()), labelSize = AppUtils.dpToPxWith(14, getResources()), badgeSize = AppUtils.dpToPxWith(17, getResources()),
			moverSize = AppUtils.dpToPxWith(40, getResources()), tileSize = AppUtils.dpToPxWith(20, getResources()), overlaySize = AppUtils.dpToPxWith(40, getResources());
	
	// moves the key to its place in the draw order, sorted by the sprite's y value; a key without a sprite is only removed
	private void insertSorted(SparseArray map, List order, int key) {
		Sprite val = (Sprite) map.get(key);
		
		int index = order.indexOf(key);
		if (index >= 0) order.remove(index); // removes this key from the order, in preparation for re-adding it at the desired location after the following while block
		if (val != null) {
			// The search starts from the key's old position, so a small y change costs only a few
			// steps. A new key starts from 0 and walks forward.
			index = Math.max(index, 0);
			// Example: with ys [0.1, 0.3, 0.5] and the last key's y changed to 0.2, removal leaves
			// [0.1, 0.3] and index 2. Since 0.2 < 0.3, the loop walks back to 1 and stops, because
			// 0.2 is not below 0.1. The key is reinserted at 1. Equal ys keep their place.
			if (index > 0 && val.y < ((Sprite) map.get((Integer) order.get(index - 1))).y) {
				while (--index > 0 && val.y < ((Sprite) map.get((Integer) order.get(index - 1))).y);
			}
			else {
				while (index < order.size() && val.y > ((Sprite) map.get((Integer) order.get(index))).y)
					index++;
			}
			
			order.add(index, key);
		}
	}
	
	private void drawSprite(Canvas canvas, Sprite sprite, Sprite parent) {
		// A flipped sprite uses its mirrored copy when one exists; otherwise it falls back to the
		// plain drawable.
		Drawable base = (!sprite.flipped || sprite.mirroredDrawable == null ? sprite.drawable : sprite.mirroredDrawable);
		currentDrawable = base;

		if (base != null) {
      drawX = (int)(viewWidth * sprite.x);
      drawY = (int)(viewHeight * sprite.y);
			
			// an attached sprite sits next to its parent on the side given by its anchor
			if (parent != null) {
				// The anchors go clockwise from 0 (above) through 2 (right), 4 (below) and 6
				// (left). The odd values are the corners between them. Any other value, such as
				// -1, adds no offset, so the attachment is centred on its own x and y.
				switch (sprite.anchor) {
					case 0: drawY -= parent.halfHeight + sprite.halfHeight; break;
					case 1: drawX += parent.halfWidth + sprite.halfWidth; drawY -= parent.halfHeight + sprite.halfHeight; break;
					case 2: drawX += parent.halfWidth + sprite.halfWidth; break;
					case 3: drawX += parent.halfWidth + sprite.halfWidth; drawY += parent.halfHeight + sprite.halfHeight; break;
					case 4: drawY += parent.halfHeight + sprite.halfHeight; break;
					case 5: drawX -= parent.halfWidth + sprite.halfWidth; drawY += parent.halfHeight + sprite.halfHeight; break;
					case 6: drawX -= parent.halfWidth + sprite.halfWidth; break;
					case 7: drawX -= parent.halfWidth + sprite.halfWidth; drawY -= parent.halfHeight + sprite.halfHeight; break;
				}
			}
			
			bounds.set(drawX - sprite.halfWidth, drawY - sprite.halfHeight, drawX + sprite.halfWidth, drawY + sprite.halfHeight);
			currentDrawable.setBounds(bounds);
			currentDrawable.draw(canvas);
			// The attachment is drawn after its parent, so it appears on top. It starts from its
			// own x and y, not the parent's.
			if (sprite.attachment != null) drawSprite(canvas, sprite.attachment, sprite);
		}
	}
	
	public AreaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setup();
	}

	private void setup() {
		bounds = new Rect();
		
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP is handled here. Returning false for other events lets the view's
				// normal processing run, which is what detects the long press.
				if (event.getAction() == MotionEvent.ACTION_UP) {
          if (!longPressed) {
            // A tap on a sprite ends the touch here, so the long press scheduled on the way down must not follow it
            boolean tapped = dispatchTap(event.getX(), event.getY());
            if (tapped) cancelLongPress();
            return tapped;
          }
          else {
                // The long press already handled this touch, so its release only resets the flag.
                longPressed = false;
                return false;
          }
                }
				return false;
			}
		});

    setOnLongClickListener(new OnLongClickListener() {
             @Override    
            public boolean onLongClick(View view) {
                 longPressed = true;
                 return false;
             }
    });
		
		invalidateThrottled();
	}

	/**
	 * Tests only the sprite's own box at its x and y. Attachments and anchor offsets are not
	 * considered.
	 */
	private boolean hitTest(Sprite sprite, float x, float y) {
    drawX = (int)(viewWidth * sprite.x);
    drawY = (int)(viewHeight * sprite.y);
		return (x >= drawX - sprite.halfWidth && x <= drawX + sprite.halfWidth && y >= drawY - sprite.halfHeight && y <= drawY + sprite.halfHeight);
	}
	
	private void clearLayer(SparseArray layer) {
		synchronized (layer) {
			// The layer must be one of the six arrays; its position in layers selects the matching
			// order list.
			int index = Arrays.asList(layers).indexOf(layer);
			layer.clear();
			layerOrders[index].clear();
		}
		
		invalidateThrottled();
	}
	
	public void clearBadges() { clearLayer(badges); }
	public void clearTiles() { clearLayer(tiles); }
	
	public void clearAll() {
		for (int i = 0; i < layers.length; i++) {
			synchronized (layers[i]) {
				layers[i].clear();
				layerOrders[i].clear();
			}
		}

		invalidateThrottled();
	}
	
	public void clearMovers() {
		synchronized (movers) {
			// Animating movers are stopped first so that their scheduled wander callbacks end
			// instead of rescheduling.
			for (int i = 0; i < movers.size(); i++) {
        Sprite sprite = (Sprite) movers.get(movers.keyAt(i));
        if (sprite.animating)
          sprite.stop();
      }
		}
    clearLayer(movers);
	}
	
	public boolean dispatchTap(float x, float y) {
		// Overlays are searched first and markers last. Within a layer, the search runs by
		// descending key, not by draw order. The first hit that has a handler decides the result,
		// and sprites without handlers never block a tap.
		for (int i = layers.length - 1; i >= 0; i--) {
			synchronized (layers[i]) {
				for (int j = layers[i].size() - 1; j >= 0; j--) {
					Sprite sprite = (Sprite) layers[i].valueAt(j);
					if (sprite.tapHandler != null && hitTest(sprite, x, y)) {
						return sprite.tapHandler.call();
					}
				}
			}
		}
		
		return false;
	}
	
	public int findNearestMover(RatingPair userLocation) {
        // When a rare event is active and exactly one mover exists, the result is 0 without any
        // distance being measured.
        if (SpeciesData.isRareActive() && movers.size() == 1)
		  return 0;
		
		long minDistance = Long.MAX_VALUE;
		int nearestUser = -1;
		
		for (int i = 0; i < movers.size(); i++) {
			int id = movers.keyAt(i);
			Sprite user = (Sprite) movers.get(id);

			long dist = user.distanceTo(userLocation);
			// A strict comparison means that, on a tie, the first mover scanned (the lowest key)
			// wins.
			if (dist < minDistance) {
				minDistance = dist;
				nearestUser = id;
			}
		}
		
		// If there are no movers, or the closest one is more than 20 away, the result is -1.
		if (minDistance > 20) nearestUser = -1;
		return nearestUser;
	}

  public boolean hasNoMovers() {
    return movers.size() == 0;
  }
	
  public void invalidateThrottled() {
    // within 16 ms of the last draw, the redraw waits 16 ms instead
    if (lastDrawTime < 0 || System.currentTimeMillis() - lastDrawTime >= 16) {
      invalidate();
    } else {
      postInvalidateDelayed(16);
    }
  }

	public void removeLabel(int id) {
		synchronized (labels) {
			// Calling insertSorted after the removal finds no sprite, so it only drops the id from
			// the order. The remove methods request no redraw themselves.
			labels.remove(id);
			insertSorted(labels, labelOrder, id);
		}
	}

	public void removeOverlay(int id) {
		synchronized (overlays) {
			overlays.remove(id);
			insertSorted(overlays, overlayOrder, id);
		}
	}

	public void removeBadge(int id) {
		synchronized (badges) {
			badges.remove(id);
			insertSorted(badges, badgeOrder, id);
		}
	}

	public void removeTile(int id) {
		synchronized (tiles) {
			tiles.remove(id);
			insertSorted(tiles, tileOrder, id);
		}
	}

	public void removeMover(int id) {
		synchronized (movers) {
			// The id must be present, since its sprite is stopped before removal.
			Sprite sprite = (Sprite) movers.get(id);
			sprite.stop();

			movers.remove(id);
			insertSorted(movers, moverOrder, id);
		}
	}

	public void clearHighlight() {
		highlightTile(-1, false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

    // Recording the time here lets invalidateThrottled measure from the start of the last draw.
    lastDrawTime = System.currentTimeMillis();

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// Each layer is drawn under its own lock, in ascending y, so sprites lower on the view
		// cover those above them.
		synchronized (markers) {
			for (int id : (List<Integer>) markerOrder) drawSprite(canvas, (Sprite) markers.get(id), null);
		}
		synchronized (labels) {
			for (int id : (List<Integer>) labelOrder) drawSprite(canvas, (Sprite) labels.get(id), null);
		}
		synchronized (badges) {
			for (int id : (List<Integer>) badgeOrder) drawSprite(canvas, (Sprite) badges.get(id), null);
		}
		synchronized (movers) {
			for (int id : (List<Integer>) moverOrder) drawSprite(canvas, (Sprite) movers.get(id), null);
		}
		synchronized (tiles) {
			for (int id : (List<Integer>) tileOrder) drawSprite(canvas, (Sprite) tiles.get(id), null);
		}
		synchronized (overlays) {
			for (int id : (List<Integer>) overlayOrder) drawSprite(canvas, (Sprite) overlays.get(id), null);
		}
	}

	public void addLabel(int id, Drawable drawable, float x, float y, BooleanAction tapHandler) {
		synchronized (labels) {
			if (drawable != null) {
        labels.put(id, new Sprite(drawable, x, y, -1, labelSize, labelSize, null, tapHandler));
      }
			else {
        // A null drawable falls back to the white square resource.
        labels.put(id, new Sprite(R.drawable.whitesquare, x, y, -1, labelSize, labelSize, null, tapHandler));
      }

			insertSorted(labels, labelOrder, id);
		}
	}

	public void addMarker(int id, int drawable, int smallDrawable, float x, float y, BooleanAction tapHandler) {
		synchronized (markers) {
      // A negative smallDrawable means no small sprite. Otherwise the small sprite has anchor -1
      // and the same x and y, so it is drawn centred over the marker.
      markers.put(id, new Sprite(drawable, x, y, -1, markerSize, markerSize, (smallDrawable < 0 ? null : new Sprite(smallDrawable, x, y, -1, smallSize, smallSize, null, null)), tapHandler));

			insertSorted(markers, markerOrder, id);
		}
		
		invalidateThrottled();
	}

	public void addOverlay(int id, Drawable drawable, float x, float y, boolean flipX) {
		synchronized (overlays) {
      Sprite sprite = new Sprite(drawable, x, y, -1, overlaySize, overlaySize, null, null);
			if (flipX) sprite.toggleFlip();
			overlays.put(id, sprite);

			insertSorted(overlays, overlayOrder, id);
		}
	}

	public void addBadge(int id, float x, float y) {
    synchronized (badges) {
      Drawable badge = getResources().getDrawable(R.drawable.circle100).mutate();
      // Alpha is (1 - 0.2 * id) * 255, giving 255 for id 0, 204 for id 1 and 0 for id 5. The
      // mutate call keeps this alpha from being shared with other uses of the resource.
      badge.setAlpha((int) ((1f - (id * .2f)) * 255));
      badges.put(id, new Sprite(badge, x, y, -1, badgeSize, badgeSize, null, null));
      insertSorted(badges, badgeOrder, id);
    }
	}

	public void addTile(int id, Drawable drawable, float x, float y, BooleanAction tapHandler) {
		int imageWidth, imageHeight;

		if (drawable != null) {
			imageWidth = drawable.getIntrinsicWidth();
			imageHeight = drawable.getIntrinsicHeight();
			float scaleFactor;
			boolean portrait = (imageWidth < imageHeight);

			// scale the shorter side to the tile size
			scaleFactor = tileSize / (float) (portrait ? imageWidth : imageHeight);

			imageWidth *= scaleFactor;
			imageHeight *= scaleFactor;

			// too large: scale the longer side to 32 dp instead
			if (imageWidth > AppUtils.dpToPx(32) || imageHeight > AppUtils.dpToPx(32)) {
				scaleFactor = AppUtils.dpToPx(32) / (float) (portrait ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth());
				imageWidth = (int) (drawable.getIntrinsicWidth() * scaleFactor);
				imageHeight = (int) (drawable.getIntrinsicHeight() * scaleFactor);
			}
		}
		else {
			imageWidth = (int) tileSize;
			imageHeight = (int) tileSize;
		}

		synchronized (tiles) {
			// A null drawable produces a square ellipsis sprite at tile size.
			Sprite sprite = (drawable != null ? new Sprite(drawable, x, y, -1, imageWidth, imageHeight, null, tapHandler) : new Sprite(R.drawable.ellipsis, x, y, -1, imageWidth, imageHeight, null, tapHandler));
			tiles.put(id, sprite);
			insertSorted(tiles, tileOrder, id);
		}
	}

	public void highlightTile(int neighborhood, boolean habitatAvailable) {
		synchronized (tiles) {
			int count = tiles.size();
			for (int i = 0; i < count; i++) {
				Sprite sprite = (Sprite) tiles.valueAt(i);
				// All highlights are cleared first, so at most one tile carries one. A negative or
				// unknown neighborhood id only clears them.
				sprite.attachment = null;
			}
			
			if (neighborhood >= 0) {
				Sprite match = (Sprite) tiles.get(neighborhood);
				
				if (match != null) {
          // Anchor 0 places the marker above the tile. It copies the tile's x and y only at this
          // moment.
          match.attachment = new Sprite((habitatAvailable ? R.drawable.cloud : R.drawable.x), match.x, match.y, 0, tileSize, tileSize, null, null);
				}
			}
		}
		
		invalidateThrottled();
	}

	public void addMover(int id, Drawable drawable, float x, float y, boolean flipX) {
		synchronized (movers) {
			int originalWidth, originalHeight;
			originalWidth = (drawable == null ? 0 : drawable.getIntrinsicWidth());
			originalHeight = (drawable == null ? 0 : drawable.getIntrinsicHeight());
			
            // the longer side gets the mover size, the shorter keeps the aspect ratio
            int width = (originalWidth < originalHeight ? (int) (moverSize * ((double) originalWidth / originalHeight)) : moverSize);
            // Example: an 80x40 drawable gets width moverSize and height moverSize / 2. A null or
            // square drawable gets moverSize on both sides.
            int height = (originalHeight < originalWidth ? (int) (moverSize * ((double) originalHeight / originalWidth)) : moverSize);

      Sprite sprite = new Sprite(drawable, x, y, -1, width, height, null, null);
			// A sprite replaced at this id stops, or its wander loop would run on unseen
			Sprite replaced = (Sprite) movers.get(id);
			if (replaced != null) replaced.stop();

			movers.put(id, sprite);
			if (flipX) sprite.toggleFlip();
			insertSorted(movers, moverOrder, id);
			// The sprite must already be in movers and its order list, because each animation
			// frame re-sorts it by id there.
			sprite.startAnimation(movers, moverOrder, id);
		}
	}

	public void clearLabels() { clearLayer(labels); }
	public void clearMarkers() { clearLayer(markers); }
	public void clearOverlays() { clearLayer(overlays); }

	/**
	 * A drawable with a fractional position, half sizes in pixels, an optional attached child
	 * drawn beside it, an optional tap handler, and wander-animation state.
	 */
	private class Sprite {
		Drawable drawable;
		Drawable mirroredDrawable = null;
		float x, y;
		/**
		 * This is the centre that wander moves stay near. It never changes after construction.
		 */
		float homeX, homeY;
		int anchor, halfWidth, halfHeight;
		Sprite attachment;
		BooleanAction tapHandler;
		boolean animating = false;
		ValueAnimator animator = null;
		boolean flipped = false;

		public Sprite(int resId, float x, float y, int anchor, int width, int height, Sprite attachment, BooleanAction tapHandler) {
			drawable = getResources().getDrawable(resId);
			init(x, y, anchor, width, height, attachment, tapHandler);
		}

		public Sprite(Drawable drawable, float x, float y, int anchor, int width, int height, Sprite attachment, BooleanAction tapHandler) {
			this.drawable = drawable;
			init(x, y, anchor, width, height, attachment, tapHandler);
		}

		private void init(float x, float y, int anchor, int width, int height, Sprite attachment, BooleanAction tapHandler) {
			this.x = x; this.homeX = x;
			this.y = y; this.homeY = y;
			this.anchor = anchor;
			this.halfWidth = width / 2;
			this.halfHeight = height / 2;
			this.attachment = attachment;
			this.tapHandler = tapHandler;
		}

		private void mirror() {
			if (drawable == null) return;

			Matrix matrix = new Matrix();
			matrix.postScale(-1, 1);

			// The drawable must be a BitmapDrawable. A horizontal -1 scale builds a mirrored copy
			// of its bitmap.
			Bitmap mirroredBitmap = Bitmap.createBitmap(((BitmapDrawable) drawable.mutate()).getBitmap(), 0, 0, ((BitmapDrawable) drawable).getBitmap().getWidth(), ((BitmapDrawable) drawable).getBitmap().getHeight(), matrix, false);
			mirroredDrawable = AppUtils.bitmapToDrawable(mirroredBitmap);
			if (ImageLoader.isSmoothingEnabled())
        mirroredDrawable.setFilterBitmap(false);
		}

		public void toggleFlip() {
			// The mirrored copy is built once and then reused. If the drawable is null, it stays
			// null and the plain drawable is drawn.
			if (mirroredDrawable == null) mirror();
			flipped = !flipped;
		}

		public long distanceTo(RatingPair userLocation) {
			RatingPair currentPoint = GridMath.buildPoint(x, y);
			return currentPoint.distanceTo(userLocation);
		}
		
		// moves the sprite randomly around its home position, then schedules the next move
		public void wander() {
			if (animating) {
				long delay = 0;
				// About 60% of steps animate a one-second move; the remaining steps only wait.
				if (Math.random() <= .6) {
					// The target lies within 0.015 of home on each axis and is clamped to 0.025 to
					// 0.975.
					float newX = Math.min(Math.max(homeX + (new Random().nextFloat() * .03F - .015F), .025F), .975F);
					float newY = Math.min(Math.max(homeY + (new Random().nextFloat() * .03F - .015F), .025F), .975F);
					// Moving right leaves the sprite flipped and moving left leaves it unflipped,
					// so its facing follows its direction.
					if ((newX > x && !flipped) || (newX < x && flipped)) this.toggleFlip();
					PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("LEFT", x, newX),
							pvh2 = PropertyValuesHolder.ofFloat("TOP", y, newY);
					animator.setValues(pvh1, pvh2);
					delay += 1000;
					animator.setDuration(1000);
					animator.start();
				}
				// The next step waits 1000 ms if a move started, plus a random 0 to 2000 ms. For
				// example, a move with a random value of 0.5 waits 2000 ms.
				delay += Math.random() * 2000;
				
				// A Handler built here posts to the calling thread's looper. The loop ends at the
				// first callback that sees animating false.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						wander();
					}

				}, delay);
			}
		}

		public void startAnimation(final SparseArray array, final List order, final int id) {
			animator = new ValueAnimator();
			
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    @Override
				public void onAnimationUpdate(ValueAnimator updatedAnimation) {
			        // The names are only value keys; the animator updates no object property
			        // itself.
			        x = (Float) updatedAnimation.getAnimatedValue("LEFT");
					y = (Float) updatedAnimation.getAnimatedValue("TOP");
					// A change in y changes the draw order, so the key is re-sorted under the
					// layer's lock on every frame.
					synchronized (array) {
						insertSorted(array, order, id);
					}
					invalidateThrottled();
				}
			});

			animating = true;
			wander();
		}

		public void stop() {
			// Only the flag is cleared. A move in progress finishes, and the next scheduled wander
			// step then stops the loop.
			animating = false;
		}
	}
}
