package com.lantanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.lantanix.android.R;
import com.lantanix.android.util.Util;
import com.lantanix.android.util.WrapperMenu;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A view that displays a menu for a single activity. There is a maximum of 4
 * action buttons that can be shown, plus an overflow button that loads up a
 * popup menu with the rest.
 * <p>
 * This class assumes that all menu items have an id. Failing to specify an id
 * or specifying duplicate ids in a menu will have undefined behavior.
 * <p>
 * Rather than requesting a new menu resource from the activity, this class
 * inflates a {@link Menu menu} on request from an activity. That menu is in
 * an internal generated {@link PopupMenu} that holds all of the menu items
 * for the view. When an action button is clicked the item clicked on is sent
 * to {@link Activity#onMenuItemSelected(int, android.view.MenuItem)} with a
 * feature id of {@link Window#FEATURE_OPTIONS_PANEL}.
 */
public class BottomActionBar extends LinearLayout {

	/** How long to animate the {@link BottomActionBar} hiding itself. */
	public static final int ANIM_HIDE_TIME = 150;

	private static final int BUTTON_COUNT = 4;

	private static final String MENU_RES_NAMESPACE = "http://schemas.android.com/apk/res/android";

	private static final String MENU_ATTR_ID = "id";

	private static final String MENU_ATTR_SHOW_AS_ACTION = "showAsAction";

	private ImageButton[] actionButtons = new ImageButton[BUTTON_COUNT];

	private MenuItem[] actionButtonMenuItems = new MenuItem[BUTTON_COUNT];

	private Set<Integer> actionItemIds = new HashSet<Integer>();

	private ImageButton buttonOverflow;

	private Menu masterMenu;

	private PopupMenu popupMenu;

	private Activity activity;

	public BottomActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	public BottomActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}

	public BottomActionBar(Context context) {
		super(context);
		setupView(context);
	}

	/**
	 * @return The PopupMenu containing all items in the menu
	 */
	public Menu getMenu() {
		return masterMenu;
	}

	/**
	 * Clears the master menu, forcing a re-inflation in the next
	 * {@link #onPrepareOptionsMenu() pull}. You must show the overflow menu in
	 * your activity after calling this method.
	 */
	public void resetMenu() {
		masterMenu.clear();
		actionItemIds.clear();
	}

	/**
	 * Tells the view to inflate it's {@link PopupMenu} from the specified
	 * resource ID.
	 * 
	 * @param activity
	 *            Calling activity
	 * @param menuResId
	 *            The resource to inflate from
	 */
	public Menu inflateMenu(Activity activity, int menuResId) {
		// The activity must be set before loadMetadata, which reads the menu XML through its
		// resources.
		this.activity = activity;
		loadMetadata(menuResId);
		popupMenu.getMenuInflater().inflate(menuResId, masterMenu);
		return masterMenu;
	}

	/**
	 * Pulls the current menu state and refreshes the action buttons as well as
	 * refreshing the state of the overflow menu.
	 */
	public boolean onPrepareOptionsMenu() {
		// showing all menu items
		int buttonCount = 0;
		boolean overflowActive = false;
		for (int i = 0; i < masterMenu.size(); i++) {
			MenuItem item = masterMenu.getItem(i);
			item.setVisible(true);
			if (buttonCount < BUTTON_COUNT) {
				if (actionItemIds.contains(item.getItemId())) {
					// We have a valid button slot and want to display on that
					// button
					final boolean enabled = item.isEnabled();
					ImageButton button = actionButtons[buttonCount];
					// Disabled items get a half-transparent button on the 0 to 255 alpha scale.
					button.setAlpha(enabled ? 255 : 128);
					button.setEnabled(enabled);
					button.setImageDrawable(item.getIcon());
					button.setContentDescription(item.getTitle());
					button.setId(item.getItemId());
					// Store this so we can fire the menu click later
					actionButtonMenuItems[buttonCount] = item;

					// Hide this, it's visible as a button
					item.setVisible(false);
					buttonCount++;
					continue;
				}
			} else if (item.isEnabled()) {
				overflowActive = true;
			}
		}
		for (int i = buttonCount; i < BUTTON_COUNT; i++) {
			actionButtonMenuItems[i] = null;
			actionButtons[i].setEnabled(false);
			actionButtons[i].setImageDrawable(null);
		}
		// Set the overflow menu visibility
		buttonOverflow.setVisibility(masterMenu.size() > BUTTON_COUNT ? View.VISIBLE : View.GONE);
		buttonOverflow.setAlpha(!overflowActive ? 128 : 255);
		return true;
	}

	/**
	 * Inflates this view and wires up the action buttons and the overflow
	 * popup menu
	 * 
	 * @param context
	 *            Calling context
	 */
	private void setupView(Context context) {
		setOrientation(HORIZONTAL);
		setBackgroundColor(context.getResources().getColor(R.color.bottom_bar_background));
		// Inflate the main view
		View baseView = LayoutInflater.from(context).inflate(R.layout.bottom_action_bar, this, true);
		actionButtons[0] = (ImageButton) baseView.findViewById(R.id.bottom_bar_button1);
		actionButtons[1] = (ImageButton) baseView.findViewById(R.id.bottom_bar_button2);
		actionButtons[2] = (ImageButton) baseView.findViewById(R.id.bottom_bar_button3);
		actionButtons[3] = (ImageButton) baseView.findViewById(R.id.bottom_bar_button4);
		buttonOverflow = (ImageButton) baseView.findViewById(R.id.bottom_bar_overflow_button);

		// Buttons stay disabled until onPrepareOptionsMenu binds a menu item to them.
		for (ImageButton button : actionButtons) {
			// Action buttons start disabled
			button.setEnabled(false);
			button.setOnClickListener(actionButtonClickListener);
			button.setOnLongClickListener(actionButtonLongClickListener);
		}
		buttonOverflow.setOnClickListener(overflowButtonClickListener);

		// Create popup menu
		popupMenu = new PopupMenu(context, buttonOverflow);
		// Connect the popup menu to our listener
		popupMenu.setOnMenuItemClickListener(overflowMenuListener);
		// Action items are recorded from the menu metadata in loadMetadata
		masterMenu = new WrapperMenu(popupMenu.getMenu()) {

			@Override
			public MenuItem add(int groupId, int itemId, int order, int titleRes) {
				return super.add(groupId, itemId, order, titleRes);
			}

			@Override
			public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
				return super.add(groupId, itemId, order, title);
			}
		};
	}

	/**
	 * Parses the menu metadata to discover which menu items are shown as
	 * actions and should be displayed as action buttons.
	 * 
	 * @param menuRes
	 *            Menu resource ID as seen in R.menu
	 */
	private void loadMetadata(int menuRes) {
		XmlResourceParser parser = null;
		try {
			parser = activity.getResources().getXml(menuRes);

			int eventType = parser.getEventType();
			int itemId;
			boolean reachedEndOfMenu = false;

			// This loop should exit on END_DOCUMENT case only.
			while (!reachedEndOfMenu) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();

						if (tagName.equals("item")) {
							itemId = parser.getAttributeResourceValue(MENU_RES_NAMESPACE, MENU_ATTR_ID, 0);
							if (itemId != 0) {
								int itemShowAsAction = parser.getAttributeIntValue(MENU_RES_NAMESPACE,
										MENU_ATTR_SHOW_AS_ACTION, -1);
								if (itemShowAsAction == MenuItem.SHOW_AS_ACTION_ALWAYS
										|| itemShowAsAction == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
									actionItemIds.add(itemId);
								}
							}
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						reachedEndOfMenu = true;
						break;
				}

				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			// Parser errors surface as InflateException, the same type menu inflation failures
			// use. The parser is closed in every case.
			throw new InflateException("Error inflating menu XML", e);
		} catch (IOException e) {
			throw new InflateException("Error inflating menu XML", e);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
	}

	/**
	 * Animates the view "hiding" itself by animating it's translationY to be
	 * just below the window's visibility.
	 * <p>
	 * Note: The shadow will be hidden as well
	 */
	public void animHide() {
		if (getVisibility() != View.GONE) {
			// Measure real quick to get our height ever changing
			measure(0, 0);

			// Work out the distance to the top of this view, don't include
			// margins
			float diff = getMeasuredHeight();

			/*
			 * First: Animate this view and the shadow down so they are just
			 * below the visible screen, effectively hiding them. Second: After
			 * the animation, hide them so that they are gone and will not
			 * layout.
			 */
			// Get the shadow overlay
			final View shadow = getShadow();
			if (shadow != null) {
				shadow.measure(0, 0);
				diff += shadow.getMeasuredHeight();
			}

			// Move this view down below the screen
			animate().translationY(diff).setDuration(ANIM_HIDE_TIME).start();
			// Move the shadow down as well
			if (shadow != null) {
				shadow.animate().translationY(diff).setDuration(ANIM_HIDE_TIME).start();
			}

			// After the slide, translation is reset to 0 and the views are made GONE. A later
			// animShow then starts from the real layout position.
			Runnable postAnim = new Runnable() {

				@Override
				public void run() {
					setTranslationY(0f);
					setVisibility(View.GONE);

					if (shadow != null) {
						shadow.setTranslationY(0f);
						shadow.setVisibility(View.GONE);
					}

				}
			};
			// Uses the same duration as the animation so the views vanish only once it has
			// finished.
			postDelayed(postAnim, ANIM_HIDE_TIME);
		}
	}

	/**
	 * Animates the view showing itself, sliding to the top of it's frame in the
	 * process of animating. If the View was hidden, it will be visible so it is
	 * animated up from the bottom edge of the intended anchor.
	 */
	public void animShow() {
		// The shadow overlay
		final View shadow = getShadow();

		// When gone, the bar starts offset below by the heights from its last measure and slides
		// up. When already visible, it only animates back to zero translation.
		if (getVisibility() == View.GONE) {
			float diff = getMeasuredHeight();
			if (shadow != null) {
				diff += shadow.getMeasuredHeight();
			}

			setTranslationY(diff);
			setVisibility(View.VISIBLE);
			// Show the shadow as well
			if (shadow != null) {
				shadow.setTranslationY(diff);
				shadow.setVisibility(View.VISIBLE);
			}
		}
		animate().translationY(0f).setDuration(ANIM_HIDE_TIME).start();
		if (shadow != null) {
			shadow.animate().translationY(0f).setDuration(ANIM_HIDE_TIME).start();
		}
	}

	/**
	 * If there is a parent, returns the shadow view residing in it, otherwise
	 * returns null
	 */
	private View getShadow() {
		ViewParent parent = getParent();
		// A null parent also fails the instanceof test, so null is returned with no parent or a
		// non-ViewGroup one.
		if (parent == null || !(parent instanceof ViewGroup)) {
			return null;
		}
		return ((ViewGroup) parent).findViewById(R.id.metadata_overlay);
	}

	public void setMenuItemIcon(int menuItemId, int iconResId) {
		int buttonCount = 0;
		for (int i = 0; i < masterMenu.size(); i++) {
			MenuItem item = masterMenu.getItem(i);
			if (item.getItemId() == menuItemId) {
				// The item icon always changes, so the next onPrepareOptionsMenu also shows it on
				// any button bound to this item.
				item.setIcon(iconResId);
				if (buttonCount < BUTTON_COUNT) {
					if (actionItemIds.contains(item.getItemId())) {
						ImageButton button = actionButtons[buttonCount];
						button.setImageResource(iconResId);
					}
				}
				break;
			}
			if (actionItemIds.contains(item.getItemId())) {
				buttonCount++;
			}
		}
	}

	private OnClickListener actionButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// We want to inform the activity that one of it's menu buttons has
			// been clicked, so things can load and stuff
			for (int i = 0; i < actionButtons.length; i++) {
				if (view == actionButtons[i]) {
					// The slot stays null until onPrepareOptionsMenu binds an item, so clicks
					// before that do nothing.
					if (actionButtonMenuItems[i] != null) {
						activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, actionButtonMenuItems[i]);
					}
					break;
				}
			}
		}
	};

	private OnLongClickListener actionButtonLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View view) {
			boolean result = false;
			for (int i = 0; i < actionButtons.length; i++) {
				if (view == actionButtons[i]) {
					if (actionButtonMenuItems[i] != null) {
						Util.showAnchoredToast(getContext(), actionButtonMenuItems[i].getTitle().toString(), view);
					}
					// The long click is consumed for any action button, even one with no item
					// bound.
					result = true;
					break;
				}
			}
			return result;
		}
	};

	private OnClickListener overflowButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			popupMenu.show();
		}
	};

	private PopupMenu.OnMenuItemClickListener overflowMenuListener = new PopupMenu.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Uses the same feature id as the buttons, so the activity handles overflow and button
			// clicks alike.
			return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		}
	};

	/**
	 * A simple interface that will force all activity's to clean up their menu
	 * item creation that doesn't absolutely need to be there. Yah dig?
	 */
	public interface HasBottomActionBar {

		/**
		 * Inflates the options menu if the menu resource id is non zero,
		 * otherwise just returns the menu
		 * 
		 * @param menu
		 *            Menu to inflate onto
		 * @param menuResId
		 *            Menu res ID to inflate from or 0 to ignore
		 * @return A non-null, {@link Menu menu} instance
		 */
		public Menu inflateOptionsMenu(Menu menu, int menuResId);
	}
}
