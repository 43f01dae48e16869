package com.melvodor.nakamap.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melvodor.libnakamap.value.ChatValue;
import com.melvodor.nakamap.chat.viewholder.ChatListItemData;
import com.melvodor.nakamap.utils.TimeUtil;

/**
 * Time of a chat, relative ("5 minutes ago") or absolute; the format is shared by every row and a
 * tap switches it (see ChatListUtil). The view keeps its item as its tag.
 */
public class ChatDateTextView extends AppCompatTextView {

    private static boolean sIsAbsoluteTime = false;

    public ChatDateTextView(Context context) {
        this(context, null);
    }

    public ChatDateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void toggleTimeFormat() {
        sIsAbsoluteTime = !sIsAbsoluteTime;
    }

    public void showTime(ChatListItemData item) {
        setTag(item);
        final long time = ((ChatValue) item.getData()).getCreatedDate();
        setText(sIsAbsoluteTime ? TimeUtil.getLongTimeSpan(getContext(), time) : TimeUtil.getTimeSpan(getContext(), time));
    }
}
