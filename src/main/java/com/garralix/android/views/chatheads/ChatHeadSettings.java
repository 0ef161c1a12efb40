package com.garralix.android.views.chatheads;

import android.graphics.Point;
import android.os.Bundle;

import com.garralix.android.services.ChatHeadService;
import com.facebook.rebound.Spring;

import java.util.List;

/**
 * The open mode: the heads stand in a row along the top of the screen, from the right edge, and
 * one of them is selected (the one in "selected_index", else the newest). Selecting a head tells
 * the service it was released there, which points the trash at it (or switches an open editor to
 * it); tapping the selected head again opens its editor. Heads are not dragged in this mode.
 */
public class ChatHeadSettings extends ChatHeadMode {

    private static final String SELECTED_INDEX_KEY = "selected_index";

    private final ChatHeadService host;
    private ChatHeadView selectedHead;
    private int layoutWidth;

    public ChatHeadSettings(ChatHeadService host) {
        this.host = host;
        layoutWidth = host.getScreenWidth();
    }

    @Override
    public void attachHeads(ChatHeadService host, Bundle bundle, int layoutWidth, int layoutHeight, boolean useAnimations) {
        this.layoutWidth = layoutWidth;
        List<ChatHeadView> heads = host.getChatHeads();
        if (heads.isEmpty()) {
            selectedHead = null;
            return;
        }
        for (ChatHeadView head : heads) {
            Point position = getHeadPosition(head);
            head.getHorizontalSpring().setSpringConfig(SpringConfig.stiffSpring);
            head.getVerticalSpring().setSpringConfig(SpringConfig.stiffSpring);
            if (useAnimations) {
                head.getHorizontalSpring().setEndValue(position.x);
                head.getVerticalSpring().setEndValue(position.y);
            } else {
                head.getHorizontalSpring().setCurrentValue(position.x);
                head.getVerticalSpring().setCurrentValue(position.y);
            }
        }
        int selectedIndex = bundle != null ? bundle.getInt(SELECTED_INDEX_KEY, -1) : -1;
        if (selectedIndex < 0 || selectedIndex >= heads.size()) {
            selectedIndex = heads.size() - 1;
        }
        selectHead(heads.get(selectedIndex));
    }

    @Override
    public void detachHeads(int layoutWidth, int layoutHeight) {
        selectedHead = null;
    }

    /**
     * The head's place in the row: the newest head is rightmost, the others follow to its left,
     * one bubble and one margin apart.
     */
    public Point getHeadPosition(ChatHeadView head) {
        List<ChatHeadView> heads = host.getChatHeads();
        int index = Math.max(0, heads.indexOf(head));
        int step = host.getBubbleSize() + host.getEdgeMargin();
        int x = layoutWidth - (heads.size() - index) * step;
        return new Point(Math.max(0, x), host.getEdgeMargin());
    }

    @Override
    public void selectHead(ChatHeadView head) {
        selectedHead = head;
        host.onChatHeadReleased(head, getHeadPosition(head));
    }

    @Override
    public void onSpringUpdate(ChatHeadView chatHead, boolean useAnimations, int width, int height, Spring activeSpring,
                               Spring horizontalSpring, Spring verticalSpring, int offsetY) {
    }

    @Override
    public boolean onRelease(ChatHeadView chatHead, int velX, int velY, Spring horizontalSpring, Spring verticalSpring,
                             boolean useAnimations) {
        return false;
    }

    @Override
    public void onHeadRemoved(ChatHeadView head) {
        if (head == selectedHead) {
            selectedHead = null;
        }
        if (!host.getChatHeads().isEmpty()) {
            Bundle bundle = null;
            if (selectedHead != null) {
                bundle = new Bundle();
                bundle.putInt(SELECTED_INDEX_KEY, host.getChatHeads().indexOf(selectedHead));
            }
            attachHeads(host, bundle, layoutWidth, host.getScreenHeight(), true);
        }
    }

    @Override
    public void onHeadTouched(ChatHeadView head) {
        if (head == selectedHead) {
            host.onChatHeadPressed(head);
        } else {
            selectHead(head);
        }
    }

    @Override
    public void onHeadCaptured(ChatHeadService host, ChatHeadView head) {
    }

    @Override
    public void closeTopHead() {
        List<ChatHeadView> heads = host.getChatHeads();
        if (!heads.isEmpty()) {
            host.removeChatHead(heads.get(0), false);
        }
    }

    @Override
    public boolean canDrag(ChatHeadView head) {
        return false;
    }
}
