/*
 * A card showing an icon, a title, a message and an optional action link, styled as an error, a
 * warning or a tip. Inflation finds the child views first. XML attributes, when present, then set
 * the action, message, title, level and icon placement, and setMessageType fills in colours, a
 * default icon and a default title. The action can run a listener and then remove the card, and
 * setNeverShowAgain uses this to hide the card for good once a shared-data flag is set.
 */
package net.elrenix.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.androlua.LuaApplication;

import net.elrenix.R;

public class AlertMessageView extends CardView {

  private ImageView icon;
  private TextView title;
  private TextView message;
  private TextView actionView;

  public AlertMessageView(Context context) {
    super(context);
    init(context, null);
  }

  public AlertMessageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  private void setIconCentered(boolean center) {
    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) icon.getLayoutParams();
    if (center) {
      lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
    } else {
      lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
    }
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater.from(context).inflate(R.layout.alert_card_view, this, true);
    icon = findViewById(R.id.icon);
    title = findViewById(R.id.title);
    message = findViewById(R.id.message);
    actionView = findViewById(R.id.action_positive);

    if (attrs == null) {
      return;
    }

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AlertMessageView);
    if (ta == null) {
      return;
    }

    // The defaults are level 0, a tip, and iconCenter 1,
    // which leaves the icon not centred.
    int level = ta.getInt(R.styleable.AlertMessageView_messageType, 0);
    String text = ta.getString(R.styleable.AlertMessageView_message);
    Drawable iconDrawable = ta.getDrawable(R.styleable.AlertMessageView_icon);
    String titleText = ta.getString(R.styleable.AlertMessageView_title);
    int iconCenter = ta.getInt(R.styleable.AlertMessageView_iconCenter, 1);
    String actionText = ta.getString(R.styleable.AlertMessageView_action);

    if (actionText != null) {
      setAction(actionText);
    }

    if (text != null) {
      message.setText(text);
    } else {
      // With no message attribute, the message line is removed from the layout instead of being
      // left empty.
      message.setVisibility(View.GONE);
    }

    if (titleText != null) {
      title.setText(titleText);
    }

    // This runs after the title text is set, so a title from XML is kept and the level's default
    // title is only a fallback.
    setMessageType(level);

    if (iconCenter == 0) {
      setIconCentered(true);
    } else {
      setIconCentered(false);
    }

    if (iconDrawable != null) {
      icon.setImageDrawable(iconDrawable);
    } else if (level == 0) {
      // Tips get no icon from setMessageType, so when there is no icon attribute either, the title
      // padding is cleared.
      title.setPadding(0, 0, 0, 0);
    }
    ta.recycle();
  }

  public TextView getAction() {
    return actionView;
  }

  public void setAction(String text) {
    actionView.setText(text);
    if (actionView.getVisibility() == View.GONE) {
      actionView.setVisibility(View.VISIBLE);
    }
  }

  public void setAction(@StringRes int textRes) {
    setAction(getContext().getResources().getString(textRes));
  }

  // Runs the listener, then removes this view from its parent.
  public void setActionClick(OnClickListener onClickListener) {
    actionView.setOnClickListener(
        v -> {
          onClickListener.onClick(v);
          ((ViewGroup) getParent()).removeView(this);
        });
  }

  public TextView getMessageView() {
    return message;
  }

  // 2 = error, 1 = warning, anything else = tips.
  public void setMessageType(int level) {
    // iconRes stays -1 for tips, so the icon is left as it was.
    int iconRes = -1;
    int backgroundColor;
    int titleTextColor;
    int messageTextColor;
    int titleStrRes;
    if (level == 2) {
      iconRes = R.drawable.ic_error_white_28dp;
      backgroundColor = ContextCompat.getColor(getContext(), R.color.lightRed);
      titleTextColor = ContextCompat.getColor(getContext(), R.color.white);
      messageTextColor = titleTextColor;
      titleStrRes = R.string.error;
    } else if (level == 1) {
      iconRes = R.drawable.ic_baseline_new_releases_yellow_28;
      backgroundColor = ContextCompat.getColor(getContext(), R.color.white);
      titleTextColor = ContextCompat.getColor(getContext(), R.color.warringYellow);
      messageTextColor = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
      titleStrRes = R.string.warning;
    } else {
      messageTextColor = ContextCompat.getColor(getContext(), R.color.textColorPrimary);
      titleTextColor = messageTextColor;
      backgroundColor = ContextCompat.getColor(getContext(), R.color.windowLightBackground);
      titleStrRes = R.string.tips;
    }

    if (iconRes != -1) {
      icon.setImageResource(iconRes);
    }
    title.setTextColor(titleTextColor);
    message.setTextColor(messageTextColor);
    setCardBackgroundColor(backgroundColor);
    // Any level other than 0 recolours the action. An unknown level such as 3 gets tip colours,
    // but its action is set to the primary text colour.
    if (level != 0) {
      actionView.setTextColor(titleTextColor);
    }

    if (title.getText().length() == 0) {
      title.setText(titleStrRes);
    }
  }

  private void onNeverShowAgainClick(String key, View v) {
    LuaApplication.getInstance().setSharedData(key, true);
    setVisibility(View.GONE);
  }

  public void setNeverShowAgain(String key) {
    // The flag defaults to false, so a key that was never written shows the card with a
    // never-show-again action.
    Boolean accepted = (Boolean) LuaApplication.getInstance().getSharedData(key, false);
    if (accepted) {
      setVisibility(View.GONE);
    } else {
      setAction(R.string.never_show_again);
      // A click stores true under the key and hides the card; then the handler from setActionClick
      // removes the card from its parent.
      setActionClick(v -> onNeverShowAgainClick(key, v));
    }
  }
}
