package com.garralix.android.views.chatheads;

import android.os.Bundle;

import com.garralix.android.common.DisplayUtils;
import com.garralix.android.services.ChatHeadService;
import com.facebook.b.e;
import com.facebook.b.f;
import com.facebook.b.i;

import java.util.Iterator;
import java.util.List;

/**
 * Chat head mode that lets the hero head be dragged, keeps it within the screen edges,
 * captures it at the close view and switches to the settings mode on release.
 * The other heads follow the hero head through spring chains.
 */
public class ChatHeadController extends ChatHeadMode {

  private static final String HERO_INDEX_KEY = "hero_index";
  private float springFactor = 0;
  private float horizontalOffset;
  private ChatHeadView heroHead;
  private int restX;
  private int restY;
  /**
   * These are static and set on every attachHeads call, so the latest call on any instance applies
   * to all instances. Until the first call both are 0 and the edge handling in onSpringUpdate
   * never runs.
   */
  private static int flingLimit;
  private static int dragSlop;
  private ChatHeadService host;
  private int screenWidth;
  private int screenHeight;

  private f horizontalChain;
  private f verticalChain;
  private boolean active;

  public ChatHeadController(ChatHeadService host) {
    horizontalOffset = 0;
    // Integer.MIN_VALUE marks a rest position as unset. attachHeads then uses x 0 and y 30dp.
    restX = Integer.MIN_VALUE;
    restY = Integer.MIN_VALUE;
    active = false;

    springFactor = DisplayUtils.dpToPx(host, 5);

    this.host = host;
    screenWidth = host.getScreenWidth();
    screenHeight = host.getScreenHeight();
  }

  public void setRestX(int restX) {
    this.restX = restX;
  }

  public void setRestY(int restY) {
    this.restY = restY;
  }

  /**
   * Rebuilds both chains around one hero head. With no heads nothing is built and the close view
   * is left alone, but active still becomes true.
   */
  @Override
  public void attachHeads(final ChatHeadService host, Bundle bundle, final int layoutWidth, final int layoutHeight,
      boolean useAnimations) {
    int heroIndex;
    // Detaching first removes the listeners from the previous hero before the chains are replaced.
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
    if (heroIndex < 0 || heroIndex > heads.size() - 1) {
      heroIndex = 0;
    }
    // With more than one head, the last head is always the hero, whatever index came from the
    // bundle.
    if (heads.size() > 1) {
      heroIndex = heads.size() - 1;
    }
    if (heroIndex < heads.size()) {
      heroHead = heads.get(heroIndex);
      horizontalChain = f.a();
      verticalChain = f.a();
      for (final ChatHeadView head : heads) {
        if (head != heroHead) {
          horizontalChain.a(new com.facebook.b.d() {
            @Override
            public void a(e spring) {
              // Converts the position into a count back from the end. With 4 entries, position 1
              // gives 1 - 4 + 1 = -2, so this head is shifted by -2 * horizontalOffset. The last
              // entry gets 0.
              int index = horizontalChain.c().indexOf(spring);
              index = index - horizontalChain.c().size() + 1;

              head.getHorizontalSpring().a(spring.d() + index * horizontalOffset);
            }
          });
          e tail = horizontalChain.c().get(horizontalChain.c().size() - 1);
          tail.a(head.getHorizontalSpring().d());
          verticalChain.a(new com.facebook.b.d() {
            @Override
            public void a(e spring) {
              head.getVerticalSpring().a(spring.d());
            }
          });
          tail = verticalChain.c().get(verticalChain.c().size() - 1);
          tail.a(head.getVerticalSpring().d());
        }
      }
      if (restY == Integer.MIN_VALUE) {
        restY = DisplayUtils.dpToPx(host, 30);
      }
      if (restX == Integer.MIN_VALUE) {
        restX = 0;
      }

      if (heroHead != null && heroHead.getHorizontalSpring() != null && heroHead.getVerticalSpring() != null) {
        // These entries are added after every follower, so they sit at position heads.size() - 1,
        // which the next two calls pass.
        horizontalChain.a(new com.facebook.b.d() {
        });

        verticalChain.a(new com.facebook.b.d() {
        });

        horizontalChain.a(heads.size() - 1);
        verticalChain.a(heads.size() - 1);

        heroHead.getHorizontalSpring().a(horizontalListener);
        heroHead.getVerticalSpring().a(verticalListener);

        heroHead.getHorizontalSpring().a(SpringConfig.stiffSpring);
        // If d() already equals restX, a(restX - 1, true) is applied first, so b(restX) is never
        // issued with a target equal to d().
        if (heroHead.getHorizontalSpring().d() == restX) {
          heroHead.getHorizontalSpring().a(restX - 1, true);
        }
        heroHead.getHorizontalSpring().b(restX);

        heroHead.getVerticalSpring().a(SpringConfig.stiffSpring);
        if (heroHead.getVerticalSpring().d() == restY) {
          heroHead.getVerticalSpring().a(restY - 1, true);
        }
        heroHead.getVerticalSpring().b(restY);
      }

      // From here on, onRelease and horizontalListener use these layout sizes instead of the
      // values read in the constructor.
      screenWidth = layoutWidth;
      screenHeight = layoutHeight;

      host.getCloseView().setEnabled(true);
    }
    active = true;
  }

  @Override
  public void detachHeads(int layoutWidth, int layoutHeight) {
    // Cleared first so onSpringUpdate stops recording rest positions during teardown. Both
    // listeners also null-check the chains.
    active = false;

    if (heroHead != null) {
      heroHead.getHorizontalSpring().b(horizontalListener);
      heroHead.getVerticalSpring().b(verticalListener);
    }

    if (horizontalChain != null) {
      for (e tail : horizontalChain.c()) {
        tail.a();
      }
    }

    if (verticalChain != null) {
      for (e tail : verticalChain.c()) {
        tail.a();
      }
    }

    horizontalChain = null;
    verticalChain = null;
  }

  @Override
  public void onSpringUpdate(ChatHeadView chatHead, boolean useAnimations, int width, int height, e activeSpring,
      e horizontalSpring, e verticalSpring, int offsetY) {
    horizontalSpring.f();
    verticalSpring.f();

    // Overscroll edges
    if (!useAnimations && Math.abs(offsetY) < flingLimit && chatHead == heroHead) {
      // A FREE hero that has moved less than 1dp in offsetY stores its current d() values as the
      // rest position for the next attachHeads.
      if (Math.abs(offsetY) < dragSlop && chatHead.getState() == ChatHeadView.State.FREE && active) {
        setRestX((int) horizontalSpring.d());
        setRestY((int) verticalSpring.d());
      }
      if (activeSpring == horizontalSpring) {
        double spring = horizontalSpring.d();
        // Past the right edge with f() positive, the target is width - bubbleSize. For example,
        // 1080 - 150 = 930. Past the left edge with f() negative, the target is 0.
        if (spring + host.getBubbleSize() > width && horizontalSpring.f() > 0) {
          int position = width - host.getBubbleSize();
          horizontalSpring.a(SpringConfig.stiffSpring);
          horizontalSpring.b(position);
        } else if (spring < 0 && horizontalSpring.f() < 0) {
          horizontalSpring.a(SpringConfig.stiffSpring);
          horizontalSpring.b(0);
        }
      } else if (activeSpring == verticalSpring) {
        double spring = verticalSpring.d();
        if (spring + host.getBubbleSize() > height && verticalSpring.f() > 0) {
          verticalSpring.a(SpringConfig.stiffSpring);
          verticalSpring.b(height - host.getBubbleSize());
        } else if (spring < 0 && verticalSpring.f() < 0) {
          verticalSpring.a(SpringConfig.stiffSpring);
          verticalSpring.b(0);
        }
      }
    }

    // Capture at the close view + dismiss
    if (!useAnimations && chatHead == heroHead) {
      int[] centerPosition = host.getCenteredPosition(chatHead);

      // Integer division happens before the float conversion, so bubbleSize 151 gives 75.
      float xx = host.getBubbleSize() / 2;
      float yy = host.getBubbleSize() / 2;
      xx += (float) horizontalSpring.d();
      yy += (float) verticalSpring.d();
      float distance = host.distanceToCloseView(xx, yy);

      if (distance < chatHead.captureRadius && horizontalSpring.c() == SpringConfig.stopSpring && verticalSpring
          .c() == SpringConfig.stopSpring) {
        horizontalSpring.a(SpringConfig.stiffSpring);
        verticalSpring.a(SpringConfig.stiffSpring);
        chatHead.setState(ChatHeadView.State.CAPTURED);
      }

      // Setting mediumSpring makes this retarget to the close view centre run only once per
      // capture.
      if (chatHead.getState() == ChatHeadView.State.CAPTURED && horizontalSpring.c() != SpringConfig.mediumSpring) {
        horizontalSpring.k();
        verticalSpring.k();
        horizontalSpring.a(SpringConfig.mediumSpring);
        verticalSpring.a(SpringConfig.mediumSpring);
        horizontalSpring.b(centerPosition[0]);
        verticalSpring.b(centerPosition[1]);
      }

      // This runs on every update while the hero is CAPTURED.
      if (chatHead.getState() == ChatHeadView.State.CAPTURED) {
        host.getCloseView().disappear(false, true);
        host.onChatHeadTapped(chatHead);
      }

      if (!verticalSpring.j()) {
        host.getCloseView().appear();
      } else {
        host.getCloseView().disappear(true, true);
      }
    }
  }

  @Override
  public boolean onRelease(ChatHeadView chatHead, int velX, int velY, e horizontalSpring, e verticalSpring,
      boolean useAnimations) {
    boolean allow = true;
    if (chatHead.getState() == ChatHeadView.State.FREE) {
      // Below 50dp the direction is forced toward the nearer half. With screenWidth 1080 and d()
      // 300, 300 < 780, so it goes left.
      if (Math.abs(velX) < DisplayUtils.dpToPx(host, 50)) {
        if (horizontalSpring.d() < screenWidth - horizontalSpring.d()) {
          velX = -1;
        } else {
          velX = 1;
        }
      }
      // Leftward keeps the more negative of velX and -d() * stopSpring.a. Rightward keeps the
      // larger of velX and the right-edge gap times stopSpring.a.
      if (velX < 0) {
        int space = (int) (-horizontalSpring.d() * SpringConfig.stopSpring.a);
        if (velX <= space) {
          space = velX;
        }
        velX = space;
      } else if (velX > 0) {
        int space = (int) ((screenWidth - horizontalSpring.d() - host.getBubbleSize()) * SpringConfig.stopSpring.a);
        if (space > velX) {
          velX = space;
        }
      }
    }
    // Values from -1 to 1 become ±1, with 0 becoming +1. velY 0 becomes 1, so neither spring gets
    // 0.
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
    horizontalSpring.c(velX);
    verticalSpring.c(velY);

    // Releasing anywhere except over the trash switches to ChatHeadSettings and returns false.
    if (!useAnimations && !host.isOverTrash(chatHead)) {
      openSettings();
      allow = false;
    }

    return allow;
  }

  private void openSettings() {
    host.showMode(ChatHeadSettings.class);
  }

  @Override
  public void onHeadRemoved(final ChatHeadView exitedChatHead) {
    // Clearing heroHead keeps detachHeads off the removed head. With a null bundle, the reattach
    // picks index 0, or the last head if several remain.
    if (exitedChatHead == heroHead) {
      heroHead = null;
    }
    ChatHeadController.this.attachHeads(host, null, screenWidth, screenHeight, true);
  }

  @Override
  public void onHeadTouched(ChatHeadView tappedChatHead) {
  }

  @Override
  public void onHeadAttached(ChatHeadService host, ChatHeadView attachedChatHead) {
    host.removeAllChatHeads(true);
  }

  private i horizontalListener = new com.facebook.b.d() {
    @Override
    public void a(e spring) {
      // springFactor is scaled by the distance from mid-screen. With springFactor 10 and
      // screenWidth 1080, d() 0 gives 10, 540 gives 0 and 1080 gives -10. screenWidth / 2 is
      // integer division.
      horizontalOffset = (float) (springFactor * (screenWidth / 2 - spring.d()) / (screenWidth / 2));
      if (horizontalChain != null) {
        horizontalChain.b().a(spring.d());
      }
    }
  };

  private i verticalListener = new com.facebook.b.d() {
    @Override
    public void a(e spring) {
      if (verticalChain != null) {
        verticalChain.b().a(spring.d());
      }
    }
  };

  @Override
  public void closeTopHead() {
    // Removes the first head in getChatHeads order. Does nothing when there are none.
    Iterator<ChatHeadView> i = host.getChatHeads().iterator();
    if (i.hasNext()) {
      ChatHeadView head = i.next();
      host.removeChatHead(head, false);
    }
  }

  @Override
  public boolean canDrag(ChatHeadView chatHead) {
    return true;
  }
}
