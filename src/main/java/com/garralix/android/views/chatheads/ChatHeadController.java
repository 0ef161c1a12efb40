/*
 * Keeps a group of chat heads moving as one behind a single hero head. Each update of a hero
 * spring runs horizontalListener or verticalListener. These copy the value into the control spring
 * of a Rebound SpringChain, and the chain drives one spring per other head, whose listener sets
 * that head's own spring. attachHeads has to run first: it detaches any earlier chains, builds new
 * ones and springs the hero toward restX/restY. onSpringUpdate writes restX/restY back when
 * offsetY stays within dragSlop, so a later attach returns the hero to that spot. detachHeads
 * unhooks the listeners and destroys every chain spring.
 */
package com.garralix.android.views.chatheads;

import android.os.Bundle;

import com.garralix.android.common.DisplayUtils;
import com.garralix.android.services.ChatHeadService;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringChain;
import com.facebook.rebound.SpringListener;

import java.util.Iterator;
import java.util.List;

/**
 * Chat head mode that lets the hero head be dragged, keeps it within the screen edges,
 * captures it at the close view and switches to the settings mode on release.
 * The other heads follow the hero head through spring chains.
 */
public class ChatHeadController extends ChatHeadMode {

  /**
   * Bundle key for the hero's list index; a missing key gives -1, which the range check in
   * attachHeads turns into 0.
   */
  private static final String HERO_INDEX_KEY = "hero_index";
  /**
   * Horizontal fan-out amplitude, 5dp in pixels, which horizontalListener scales into
   * horizontalOffset.
   */
  private float springFactor = 0;
  /**
   * Written by horizontalListener on each hero x update and read by every follower's chain
   * listener, so followers spread by multiples of it.
   */
  private float horizontalOffset;
  /**
   * Head whose springs drive both chains; onHeadRemoved clears it when that head leaves.
   */
  private ChatHeadView heroHead;
  /**
   * Point the hero is sprung to on attach; Integer.MIN_VALUE means unset and becomes 0 for x or
   * 30dp for y in attachHeads.
   */
  private int restX;
  private int restY;
  /**
   * Static, so every controller shares it; attachHeads recomputes it as 600dp, and an offsetY at
   * or past it skips edge handling and rest recording.
   */
  private static int flingLimit;
  /**
   * Static 1dp threshold set in attachHeads; an offsetY below it lets onSpringUpdate save the
   * hero's position as the rest point.
   */
  private static int dragSlop;
  private ChatHeadService host;
  /**
   * Start as the host's screen size and are replaced by the layout size on attach; onRelease,
   * horizontalListener and onHeadRemoved read them.
   */
  private int screenWidth;
  private int screenHeight;

  /**
   * Rebuilt by every attachHeads and set to null by detachHeads, so the hero listeners check for
   * null before using them.
   */
  private SpringChain horizontalChain;
  private SpringChain verticalChain;
  /**
   * True from attachHeads until detachHeads; rest points are recorded only while it is set.
   */
  private boolean active;

  /**
   * Leaves the rest point unset and the mode inactive; the chains stay null until attachHeads
   * runs.
   */
  public ChatHeadController(ChatHeadService host) {
    horizontalOffset = 0;
    restX = Integer.MIN_VALUE;
    restY = Integer.MIN_VALUE;
    active = false;

    springFactor = DisplayUtils.dpToPx(host, 5);

    this.host = host;
    screenWidth = host.getScreenWidth();
    screenHeight = host.getScreenHeight();
  }

  /**
   * Takes effect on the next attachHeads, which springs the hero to this point; onSpringUpdate
   * also calls it.
   */
  public void setRestX(int restX) {
    this.restX = restX;
  }

  public void setRestY(int restY) {
    this.restY = restY;
  }

  /**
   * Chooses the hero, gives each follower one chain spring in list order and adds the hero's
   * spring last as the control. For example, with three heads and a saved index 0, the index is
   * first kept and then replaced by 2 because there is more than one head, so the last head leads.
   */
  @Override
  public void attachHeads(final ChatHeadService host, Bundle bundle, final int layoutWidth, final int layoutHeight,
      boolean useAnimations) {
    int heroIndex;
    // Without detaching, the previous chain springs would stay undestroyed alongside the new ones.
    if (horizontalChain != null || verticalChain != null) {
      detachHeads(layoutWidth, layoutHeight);
    }

    flingLimit = DisplayUtils.dpToPx(host, 600);
    dragSlop = DisplayUtils.dpToPx(host, 1);
    if (bundle != null) {
      heroIndex = bundle.getInt(HERO_INDEX_KEY, -1);
    } else {
      heroIndex = 0;
    }

    final List<ChatHeadView> heads = host.getChatHeads();
    // Also covers an empty list, where size - 1 is -1 and every index is out of range.
    if (heroIndex < 0 || heroIndex > heads.size() - 1) {
      heroIndex = 0;
    }
    // With two or more heads the last head is always the hero, whatever the bundle held.
    if (heads.size() > 1) {
      heroIndex = heads.size() - 1;
    }
    // False only for an empty list. No chain is built then, the chains stay null, and active is
    // still set below.
    if (heroIndex < heads.size()) {
      heroHead = heads.get(heroIndex);
      horizontalChain = SpringChain.create();
      verticalChain = SpringChain.create();
      for (final ChatHeadView head : heads) {
        if (head != heroHead) {
          horizontalChain.addSpring(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
              int index = horizontalChain.getAllSprings().indexOf(spring);
              // Turns the chain position into a negative distance from the control spring at the
              // end. With four springs, position 0 gives 0 - 4 + 1 = -3 and position 2 gives -1,
              // so followers farther from the hero shift by larger multiples of horizontalOffset.
              index = index - horizontalChain.getAllSprings().size() + 1;

              head.getHorizontalSpring().setCurrentValue(spring.getCurrentValue() + index * horizontalOffset);
            }
          });
          // Seeds the new chain spring with the head's current x, so the first chain update starts
          // from where the head already is; the y spring is seeded the same way below.
          Spring tail = horizontalChain.getAllSprings().get(horizontalChain.getAllSprings().size() - 1);
          tail.setCurrentValue(head.getHorizontalSpring().getCurrentValue());
          verticalChain.addSpring(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
              head.getVerticalSpring().setCurrentValue(spring.getCurrentValue());
            }
          });
          tail = verticalChain.getAllSprings().get(verticalChain.getAllSprings().size() - 1);
          tail.setCurrentValue(head.getVerticalSpring().getCurrentValue());
        }
      }
      // An unset rest point defaults to x 0 and y 30dp; a saved point is kept.
      if (restY == Integer.MIN_VALUE) {
        restY = DisplayUtils.dpToPx(host, 30);
      }
      if (restX == Integer.MIN_VALUE) {
        restX = 0;
      }

      if (heroHead != null && heroHead.getHorizontalSpring() != null && heroHead.getVerticalSpring() != null) {
        // The listener is empty because this spring stands for the hero: horizontalListener writes
        // the hero's x into it and the chain carries it to the followers.
        horizontalChain.addSpring(new SimpleSpringListener() {
        });

        verticalChain.addSpring(new SimpleSpringListener() {
        });

        // With n heads there are n - 1 follower springs, so index n - 1 is the hero spring just
        // added.
        horizontalChain.setControlSpringIndex(heads.size() - 1);
        verticalChain.setControlSpringIndex(heads.size() - 1);

        heroHead.getHorizontalSpring().addListener(horizontalListener);
        heroHead.getVerticalSpring().addListener(verticalListener);

        heroHead.getHorizontalSpring().setSpringConfig(SpringConfig.stiffSpring);
        // If the current value already equals restX, it is first set to restX - 1, so the end value
        // restX is never issued equal to the current value.
        if (heroHead.getHorizontalSpring().getCurrentValue() == restX) {
          heroHead.getHorizontalSpring().setCurrentValue(restX - 1, true);
        }
        heroHead.getHorizontalSpring().setEndValue(restX);

        heroHead.getVerticalSpring().setSpringConfig(SpringConfig.stiffSpring);
        if (heroHead.getVerticalSpring().getCurrentValue() == restY) {
          heroHead.getVerticalSpring().setCurrentValue(restY - 1, true);
        }
        heroHead.getVerticalSpring().setEndValue(restY);
      }

      // From here on, screenWidth and screenHeight hold the layout size, not the host's screen
      // size.
      screenWidth = layoutWidth;
      screenHeight = layoutHeight;

      host.getCloseView().setEnabled(true);
    }
    active = true;
  }

  /**
   * Clears active first so later updates record no rest point. Then it unhooks the hero listeners
   * so hero moves stop feeding the chains, destroys every chain spring and drops both chains.
   * restX/restY survive for the next attach.
   */
  @Override
  public void detachHeads(int layoutWidth, int layoutHeight) {
    active = false;

    // Null before the first attach or after onHeadRemoved cleared it.
    if (heroHead != null) {
      heroHead.getHorizontalSpring().removeListener(horizontalListener);
      heroHead.getVerticalSpring().removeListener(verticalListener);
    }

    if (horizontalChain != null) {
      for (Spring tail : horizontalChain.getAllSprings()) {
        tail.destroy();
      }
    }

    if (verticalChain != null) {
      for (Spring tail : verticalChain.getAllSprings()) {
        tail.destroy();
      }
    }

    horizontalChain = null;
    verticalChain = null;
  }

  /**
   * Acts only on the hero and only when useAnimations is false. Edge correction comes first, then
   * the close-view capture check.
   */
  @Override
  public void onSpringUpdate(ChatHeadView chatHead, boolean useAnimations, int width, int height, Spring activeSpring,
      Spring horizontalSpring, Spring verticalSpring, int offsetY) {
    horizontalSpring.getVelocity();
    verticalSpring.getVelocity();

    // Overscroll edges
    if (!useAnimations && Math.abs(offsetY) < flingLimit && chatHead == heroHead) {
      // A FREE hero that has moved less than 1dp in offsetY stores its current values as the
      // rest position for the next attachHeads.
      if (Math.abs(offsetY) < dragSlop && chatHead.getState() == ChatHeadView.State.FREE && active) {
        // The int cast truncates, so 412.7 becomes 412.
        setRestX((int) horizontalSpring.getCurrentValue());
        setRestY((int) verticalSpring.getCurrentValue());
      }
      // Only the spring that caused this update is checked, so each axis is corrected on its own
      // update.
      if (activeSpring == horizontalSpring) {
        double spring = horizontalSpring.getCurrentValue();
        // Past the right edge with a positive velocity, the target is width - bubbleSize. For example,
        // 1080 - 150 = 930. Past the left edge with a negative velocity, the target is 0.
        if (spring + host.getBubbleSize() > width && horizontalSpring.getVelocity() > 0) {
          int position = width - host.getBubbleSize();
          horizontalSpring.setSpringConfig(SpringConfig.stiffSpring);
          horizontalSpring.setEndValue(position);
        } else if (spring < 0 && horizontalSpring.getVelocity() < 0) {
          horizontalSpring.setSpringConfig(SpringConfig.stiffSpring);
          horizontalSpring.setEndValue(0);
        }
      } else if (activeSpring == verticalSpring) {
        // Same rule on y with height: for height 1920 and bubble 150, a downward overshoot is sent
        // to 1770. An overshoot already moving back inward is left alone.
        double spring = verticalSpring.getCurrentValue();
        if (spring + host.getBubbleSize() > height && verticalSpring.getVelocity() > 0) {
          verticalSpring.setSpringConfig(SpringConfig.stiffSpring);
          verticalSpring.setEndValue(height - host.getBubbleSize());
        } else if (spring < 0 && verticalSpring.getVelocity() < 0) {
          verticalSpring.setSpringConfig(SpringConfig.stiffSpring);
          verticalSpring.setEndValue(0);
        }
      }
    }

    // Capture at the close view + dismiss
    if (!useAnimations && chatHead == heroHead) {
      // Target for a captured head; index 0 is used as x and index 1 as y below.
      int[] centerPosition = host.getCenteredPosition(chatHead);

      // getBubbleSize() / 2 is integer division, so 151 gives 75. Adding the spring values gives
      // the bubble's centre, since the springs hold its top-left corner.
      float centerX = host.getBubbleSize() / 2;
      float centerY = host.getBubbleSize() / 2;
      centerX += (float) horizontalSpring.getCurrentValue();
      centerY += (float) verticalSpring.getCurrentValue();
      float distance = (float) host.distanceToCloseView(centerX, centerY);

      // Capture needs both springs on stopSpring as well as the radius test. Switching them to
      // stiffSpring makes this test fail on later updates.
      if (distance < chatHead.captureRadius && horizontalSpring.getSpringConfig() == SpringConfig.stopSpring && verticalSpring
          .getSpringConfig() == SpringConfig.stopSpring) {
        horizontalSpring.setSpringConfig(SpringConfig.stiffSpring);
        verticalSpring.setSpringConfig(SpringConfig.stiffSpring);
        chatHead.setState(ChatHeadView.State.CAPTURED);
      }

      // Runs once per capture; after it both springs use mediumSpring and this test fails.
      if (chatHead.getState() == ChatHeadView.State.CAPTURED && horizontalSpring.getSpringConfig() != SpringConfig.mediumSpring) {
        // setAtRest stops the current motion before the springs are retargeted at the centre
        // position.
        horizontalSpring.setAtRest();
        verticalSpring.setAtRest();
        horizontalSpring.setSpringConfig(SpringConfig.mediumSpring);
        verticalSpring.setSpringConfig(SpringConfig.mediumSpring);
        horizontalSpring.setEndValue(centerPosition[0]);
        verticalSpring.setEndValue(centerPosition[1]);
      }

      // This runs on every update while the head is CAPTURED.
      if (chatHead.getState() == ChatHeadView.State.CAPTURED) {
        host.getCloseView().disappear(false, true);
        host.onChatHeadCaptured(chatHead);
      }

      // Only the vertical spring is checked. This runs after the capture block, so a captured hero
      // still moving vertically gets appear() right after disappear() in the same update.
      if (!verticalSpring.isAtRest()) {
        host.getCloseView().appear();
      } else {
        host.getCloseView().disappear(true, true);
      }
    }
  }

  /**
   * Adjusts both velocities, applies them and returns true. If useAnimations is false and the head
   * is away from the trash, it opens settings and returns false instead.
   */
  @Override
  public boolean onRelease(ChatHeadView chatHead, int velX, int velY, Spring horizontalSpring, Spring verticalSpring,
      boolean useAnimations) {
    boolean allow = true;
    // Only FREE heads get the forced direction and the minimum fling; in other states velX is
    // changed only by the clamp below.
    if (chatHead.getState() == ChatHeadView.State.FREE) {
      // Below 50dp the direction is forced toward the nearer half. With screenWidth 1080 and a current value
      // of 300, 300 < 780, so it goes left.
      if (Math.abs(velX) < DisplayUtils.dpToPx(host, 50)) {
        if (horizontalSpring.getCurrentValue() < screenWidth - horizontalSpring.getCurrentValue()) {
          velX = -1;
        } else {
          velX = 1;
        }
      }
      // Leftward keeps the more negative of velX and -currentValue * stopSpring.friction. Rightward keeps the
      // larger of velX and the right-edge gap times stopSpring.friction.
      if (velX < 0) {
        int space = (int) (-horizontalSpring.getCurrentValue() * SpringConfig.stopSpring.friction);
        if (velX <= space) {
          space = velX;
        }
        velX = space;
      } else if (velX > 0) {
        int space = (int) ((screenWidth - horizontalSpring.getCurrentValue() - host.getBubbleSize()) * SpringConfig.stopSpring.friction);
        if (space > velX) {
          velX = space;
        }
      }
    }
    // A zero velX becomes 1, and a zero velY becomes 1 below, so neither spring is given zero
    // velocity; -1 and 1 pass unchanged.
    if (Math.abs(velX) <= 1) {
      if (velX < 0) {
        velX = -1;
      } else {
        velX = 1;
      }
    }
    if (velY == 0) {
      velY = 1;
    }
    horizontalSpring.setVelocity(velX);
    verticalSpring.setVelocity(velY);

    // The velocities are already applied by the time settings open.
    if (!useAnimations && !host.isOverTrash(chatHead)) {
      openSettings();
      allow = false;
    }

    return allow;
  }

  private void openSettings() {
    host.showMode(ChatHeadSettings.class);
  }

  /**
   * Re-attaches with a null bundle, so the hero index starts at 0 and becomes the last head when
   * two or more remain. attachHeads detaches the old chains first.
   */
  @Override
  public void onHeadRemoved(final ChatHeadView exitedChatHead) {
    if (exitedChatHead == heroHead) {
      heroHead = null;
    }
    ChatHeadController.this.attachHeads(host, null, screenWidth, screenHeight, true);
  }

  @Override
  public void onHeadTouched(ChatHeadView tappedChatHead) {
  }

  /**
   * Capturing any head removes every head through the host.
   */
  @Override
  public void onHeadCaptured(ChatHeadService host, ChatHeadView attachedChatHead) {
    host.removeAllChatHeads(true);
  }

  private SpringListener horizontalListener = new SimpleSpringListener() {
    @Override
    public void onSpringUpdate(Spring spring) {
      // springFactor is scaled by the distance from mid-screen. With springFactor 10 and
      // screenWidth 1080, a value of 0 gives 10, 540 gives 0 and 1080 gives -10. screenWidth / 2 is
      // integer division.
      horizontalOffset = (float) (springFactor * (screenWidth / 2 - spring.getCurrentValue()) / (screenWidth / 2));
      // Copies the hero's x into the control spring, and the chain passes it on to the followers;
      // the null check covers updates when no chain is built.
      if (horizontalChain != null) {
        horizontalChain.getControlSpring().setCurrentValue(spring.getCurrentValue());
      }
    }
  };

  /**
   * Copies y with no offset, so followers spread only along x.
   */
  private SpringListener verticalListener = new SimpleSpringListener() {
    @Override
    public void onSpringUpdate(Spring spring) {
      if (verticalChain != null) {
        verticalChain.getControlSpring().setCurrentValue(spring.getCurrentValue());
      }
    }
  };

  /**
   * Removes the first head in the host's list. With two or more heads that is never the hero,
   * because attachHeads makes the hero the last head; an empty list does nothing.
   */
  @Override
  public void closeTopHead() {
    Iterator<ChatHeadView> i = host.getChatHeads().iterator();
    if (i.hasNext()) {
      ChatHeadView head = i.next();
      host.removeChatHead(head, false);
    }
  }

  @Override
  public boolean canDrag(ChatHeadView chatHead) {
    // Any head may be dragged in this mode.
    return true;
  }
}
