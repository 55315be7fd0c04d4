/*
 * Shows a forum module's account screen as two card lists: an account card whose entries depend on
 * sign-in state and enabled features, and a forum card with people and statistics entries.
 * onActivityCreated reads the module id from the arguments, looks up that module's session, hides
 * both card views and starts LoadAccountTask. That task loads the config and user off the main
 * thread, then builds fresh AccountCard and CommunityCard instances, sets or replaces them in the
 * card views and fades out the progress bar. Item taps open forum activities carrying the module
 * id, and sign-out clears the stored user and credentials, runs SignOutTask and reloads the module
 * through MainActivity. The search action view is shown only inside MainActivity and only when
 * guest search is on or a user is signed in; it forwards each submitted query to the search
 * activity.
 */
package app.forum.topic;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.kabaddi.news.today.R;

import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.Logger;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the search view's query and close listeners so that setupSearchView can register the
 * fragment itself on the action view.
 */
public class AccountFragment extends Fragment  implements SearchView.OnQueryTextListener, SearchView.OnCloseListener{
	/**
	 * Set in onCreate, before any other callback here runs, and read by every inner class for the
	 * managers, preferences, theme and resources.
	 */
	public ApplicationContext appContext;

	/**
	 * Session for moduleId. Both cards read sign-in state and feature flags from it each time they
	 * are built, and sign-out sets its user field to null.
	 */
	public ForumModule userSession;
	public long moduleId;

	/**
	 * The most recent load. The refresh menu handler checks its status so that it does not start a
	 * second load while one is still running.
	 */
	public LoadAccountTask loadTask;
	/**
	 * Card views taken from the host activity's layout. They start GONE and become visible only
	 * when a load has finished and filled them.
	 */
	public CardViewNative accountCard;
	public CardViewNative forumCard;
	/**
	 * Kept so onQueryTextSubmit can collapse the expanded search field. It stays null until the
	 * options menu has been created.
	 */
	public MenuItem searchMenuItem = null;
	public SearchView searchView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() is null when the fragment was created without a bundle, which would throw
		// here. A bundle without this key yields getLong's default of 0.
		this.moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		userSession = appContext.forumManager.getForumModule(moduleId);

		// Account Card
		accountCard = getActivity().findViewById(R.id.card_account);
		// Hidden so that empty card views do not show while the first load runs; onPostExecute
		// makes both visible again.
		accountCard.setVisibility(View.GONE);

		// Forum Card
		forumCard = getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		
		
		// Each load rebuilds both cards from the session, so the cards always reflect the session
		// state at the moment the task finished.
		loadTask = new LoadAccountTask();
		loadTask.execute();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 111 triggers a reload. Any other result goes to the superclass alone,
		// and the cards are left as they are.
		if (requestCode == 111) {
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// invoked.
		setHasOptionsMenu(true);
		// The cast requires the application object to be an ApplicationContext; any other type
		// throws ClassCastException here.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try
		{
			MenuItem itemRefresh = menu.findItem(R.id.menu_refresh);
			searchMenuItem = menu.findItem(R.id.menu_search);

			// The refresh item stays visible in every case. The search item is shown and wired up
			// only when guests may search or a user is signed in, and only when the host is
			// MainActivity; otherwise it is hidden.
			if (userSession.isGuestSearchEnabled() || userSession.isSignedIn()) {
				if (getActivity() instanceof MainActivity) {
					searchMenuItem.setVisible(true);
					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();

					// Icons are tinted white when white is the action bar's contrast colour and
					// grey600 otherwise.
					if (ColorUtils.getContrastColor(appContext.themeManager.getCurrentTheme().ActionBarBgColor) == Color.WHITE) {
						itemRefresh.setIcon(R.drawable.refresh);
						IconTinter.tint(appContext, itemRefresh, R.color.white);
						searchMenuItem.setIcon(R.drawable.magnify);
						IconTinter.tint(appContext, searchMenuItem, R.color.white);
					} else {
						itemRefresh.setIcon(R.drawable.refresh);
						IconTinter.tint(appContext, itemRefresh, R.color.grey600);
						searchMenuItem.setIcon(R.drawable.magnify);
						IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
					}
				} else {
					searchMenuItem.setVisible(false);
				}
			} else {
				searchMenuItem.setVisible(false);
			}
		} catch (Exception e)
		{
			// A failure is logged, and the menu keeps whatever visibility and icons had been set
			// before the exception.
			Logger.error(e);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v;
		// The layout is chosen by the current theme. Because it is inflated with a null parent,
		// the root's layout parameters are not resolved against the container.
		if (appContext.themeManager.isDarkTheme()) {
			v = inflater.inflate(R.layout.forum_account_dark, null);
		} else {
			v = inflater.inflate(R.layout.forum_account_light, null);
		}

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_refresh)
		{
			// A new load starts only if none has been created yet or the last one has finished. A
			// tap while a load is running does nothing, so repeated taps do not stack tasks.
			if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
			{
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}

		// The refresh item is not reported as consumed here; the return value comes from the
		// superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		setMenuVisibility(true);
	}

	// Fade out animation
	public final void fadeOutProgress()
	{
		try
		{
			// getView() is null once the view has been destroyed. The check lets a load that
			// finishes late skip the fade instead of throwing.
			if (getView() != null)
			{
				final ProgressBar progress = getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				// The fade by itself only animates the bar. The listener sets it to GONE when the
				// fade ends, so the bar stays hidden and stops taking up space.
				animation.setAnimationListener(new ProgressAnimationListener(progress));
				progress.startAnimation(animation);
			}
		} catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	/**
	 * Holds the progress bar to hide when the fade ends. Its start and repeat callbacks do
	 * nothing.
	 */
	public class ProgressAnimationListener implements Animation.AnimationListener
	{
		public ProgressBar progressBar;

		public ProgressAnimationListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{

		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			progressBar.setVisibility(View.GONE);
		}

	}

	public final void showProgressBar()
	{
		try
		{
			// Unlike fadeOutProgress, this has no null check on getView(). If the view is gone,
			// the call throws and the exception is only logged.
			final ProgressBar progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex)
		{
			Logger.error(ex);
		}
	}

	/**
	 * Card that lists account actions. A new instance is built on every load, so its entries match
	 * the sign-in state at build time.
	 */
	public class AccountCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
		public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

		public AccountCard(Context context) {
			super(context);

		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}

			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {

			AccountCard.AccountHeader result = new AccountCard.AccountHeader(getContext());
			// A signed-in user with a non-empty name gets that name as the title and their avatar
			// URL. Otherwise the title is the generic account string and avatarUrl stays null.
			if (userSession.isSignedIn() && !TextUtils.isEmpty(userSession.user.userName)) {
				result.setTitle(userSession.user.userName);
				result.avatarUrl = userSession.user.avatarUrl;
			} else {
				result.setTitle(getString(R.string.account));
			}

			return result;
		}

		@Override
		public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
			// Entries are added in a fixed order. With no one signed in, the list is sign in, then
			// sign up if it is enabled. When signed in, it is messages and conversations if each
			// is enabled, then profile, then sign out. For example, a signed-in user with messages
			// on and conversations off gets messages, profile and sign out.
			items = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();
			
			if (!userSession.isSignedIn()) {
				AccountCard.AccountItem signInItem = new AccountCard.AccountItem(this);
				signInItem.label = getString(R.string.sign_in);
				signInItem.tag = "SIGNIN";
				signInItem.iconRes = R.drawable.account_outline;
				items.add(signInItem);
			}
			
			if (!userSession.isSignedIn() && userSession.isSignUpEnabled()) {
				AccountCard.AccountItem signUpItem = new AccountCard.AccountItem(this);
				signUpItem.label = getString(R.string.sign_up);
				signUpItem.tag = "SIGNUP";
				signUpItem.iconRes = R.drawable.account_outline;
				items.add(signUpItem);
			}
			
			if (userSession.isSignedIn() && userSession.isMessageEnabled()) {
				AccountCard.AccountItem messageItem = new AccountCard.AccountItem(this);
				messageItem.label = getString(R.string.messages);
				messageItem.tag = "MESSAGE";
				messageItem.iconRes = R.drawable.message_text_outline;
				items.add(messageItem);
			}
			
			if (userSession.isSignedIn() && userSession.isConversationEnabled()) {
				AccountCard.AccountItem conversationItem = new AccountCard.AccountItem(this);
				conversationItem.label = getString(R.string.conversations);
				conversationItem.tag = "CONVERSATION";
				conversationItem.iconRes = R.drawable.message_text_outline;
				items.add(conversationItem);
			}

			// Profile
			if (userSession.isSignedIn())
			{
				AccountCard.AccountItem profileItem = new AccountCard.AccountItem(this);
				profileItem.label = getString(R.string.profile);
				profileItem.tag = "PROFILE";
				profileItem.iconRes = R.drawable.account_outline;
				items.add(profileItem);
			}

			if (userSession.isSignedIn())
			{
				AccountCard.AccountItem signOutItem = new AccountCard.AccountItem(this);
				signOutItem.label = getString(R.string.sign_out);
				signOutItem.tag = "SIGNOUT";
				signOutItem.iconRes = R.drawable.logout_variant;
				items.add(signOutItem);
			}

			return items;
		}

		@Override
		public View setupChildView(int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject dataProvider, View view, ViewGroup parent) {
			TextView label = view.findViewById(R.id.row_label);
			TextView value = view.findViewById(R.id.row_value);
			ImageView thumbnail = view.findViewById(R.id.icon);

			// The cast holds because initChildren adds nothing but AccountItem objects to this
			// card.
			AccountCard.AccountItem accountItem = (AccountCard.AccountItem) dataProvider;
			label.setText(accountItem.label);
			value.setText(accountItem.value);
			thumbnail.setImageResource(accountItem.iconRes);
			// The icon is tinted with the value text's colour, so it follows the row colours of
			// the themed item layout.
			thumbnail.setColorFilter(value.getCurrentTextColor());

			return view;
		}

		@Override
		public void initCard() {

		}

		/**
		 * Header showing the user's avatar, or a themed default avatar, next to the card title.
		 */
		public class AccountHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
			public String avatarUrl;

			public AccountHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					DraweeView avatarView = view.findViewById(R.id.card_header_ico);
					if (avatarView != null) {
						try {
							// With no avatar URL, a default avatar matching the theme is shown.
							// When no one is signed in, initCardHeader leaves avatarUrl null, so
							// this branch always applies.
							if (TextUtils.isEmpty(avatarUrl)) {
								if (appContext.themeManager.isDarkTheme()) {
									avatarView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
											.setAutoPlayAnimations(false)
											.setOldController(avatarView.getController())
											.build());
								} else {
									avatarView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
											.setAutoPlayAnimations(false)
											.setOldController(avatarView.getController())
											.build());
								}
							} else {
								avatarView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(avatarView.getController())
										.build());
							}
						} catch (Exception ex) {
							Logger.error(ex);
						}
						
					}
					// mTitle holds the text passed to setTitle in initCardHeader: either the user
					// name or the generic account title.
					TextView titleView = view.findViewById(R.id.card_header_title);
					if (titleView != null) {
						titleView.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		/**
		 * One row of the account card. tag selects what the click listener does, and label, value
		 * and iconRes fill the row in setupChildView.
		 */
		public class AccountItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;
			public String tag;

			public AccountItem(it.gmariotti.cardslib.library.internal.Card card) {
				super(card);

				// Each item registers its own click listener as soon as it is constructed, so no
				// separate setup call is needed.
				initClickListener();
			}

			public final void initClickListener() {
				setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView linearListView, View view, int i, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject dataProvider) {
						AccountCard.AccountItem item = (AccountCard.AccountItem) dataProvider;
						// Every item built in initChildren sets tag, and the comparisons rely on
						// it being non-null.
						if (item.tag.equals("MESSAGE")) {
							Intent intent = new Intent(appContext, ForumMessageActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.tag.equals("CONVERSATION")) {
							Intent intent = new Intent(appContext, ForumConversationActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.tag.equals("SETTINGS")) {
							Intent intent = new Intent(appContext, ForumSettingsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.tag.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.tag.equals("PROFILE")) {
							// Sign-in is checked again when the item is tapped; if it is false,
							// the tap does nothing.
							if (userSession.isSignedIn()) {
								Intent intent = new Intent(appContext, ForumProfileActivity.class);
								intent.putExtra("ARG_MODULE_ID", moduleId);
								intent.putExtra("ARG_USER_NAME", userSession.user.userName);
								intent.putExtra("ARG_USER_ID", userSession.user.userId);
								appContext.startActivity(intent);
							}
						} else if (item.tag.equals("SIGNIN")) {
							Intent intent = new Intent(appContext, ForumSignInActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							// Sign-in and sign-up are started from the host activity with request
							// codes 3 and 7, so their results go to that activity's
							// onActivityResult.
							getActivity().startActivityForResult(intent, 3);
						} else if (item.tag.equals("SIGNUP")) {
							Intent intent = new Intent(appContext, ForumSignUpActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(intent, 7);
						} else if (item.tag.equals("SIGNOUT")) {
							new MaterialAlertDialogBuilder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
									{

										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The in-memory user and the saved name and password
											// are cleared first, so any later load finds no user
											// and no stored credentials.
											userSession.user = null;
											appContext.preferences.setForumUserName(userSession, null);
											appContext.preferences.setForumPassword(userSession, null);
											// Remote sign-out runs in the background. The module
											// reload on the next statement does not wait for it to
											// finish.
											new SignOutTask().execute();

											((MainActivity) getActivity()).reloadModule(true, false ,moduleId);
										}

									})
									.setNegativeButton(getString(R.string.no), null)
									.show();
						}
					}
				});
			}
		}
	}

	/**
	 * Card listing forum-wide entries, rebuilt on every load just like the account card.
	 */
	public class CommunityCard extends it.gmariotti.cardslib.library.prototypes.CardWithList {
		public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> items;

		public CommunityCard(Context context) {
			super(context);

		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_account_cardwithlist_item_dark;
			}

			return R.layout.forum_account_cardwithlist_item_light;
		}

		@Override
		public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {

			CommunityCard.CommunityHeader result = new CommunityCard.CommunityHeader(getContext());
			result.setTitle(getString(R.string.forum));

			return result;
		}

		@Override
		public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
			items = new ArrayList<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject>();
			
			// People is added before statistics, and each is added only when its feature is
			// enabled. With both features off, the returned list is empty.
			if (userSession.isPeopleEnabled()) {
				CommunityCard.CommunityItem peopleItem = new CommunityCard.CommunityItem(this);
				peopleItem.label = getString(R.string.people);
				peopleItem.tag = "PEOPLE";
				peopleItem.iconRes = R.drawable.account_outline;
				items.add(peopleItem);
			}
			
			if (userSession.isStatisticsEnabled()) {
				CommunityCard.CommunityItem statisticsItem = new CommunityCard.CommunityItem(this);
				statisticsItem.label = getString(R.string.statistics);
				statisticsItem.tag = "STATISTICS";
				statisticsItem.iconRes = R.drawable.label_variant_outline;
				items.add(statisticsItem);
			}

			return items;
		}

		@Override
		public View setupChildView(int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject dataProvider, View view, ViewGroup parent) {
			TextView label = view.findViewById(R.id.row_label);
			TextView value = view.findViewById(R.id.row_value);
			ImageView thumbnail = view.findViewById(R.id.icon);

			// The cast holds because initChildren adds nothing but CommunityItem objects to this
			// card.
			CommunityCard.CommunityItem communityItem = (CommunityCard.CommunityItem) dataProvider;
			label.setText(communityItem.label);
			value.setText(communityItem.value);
			thumbnail.setImageResource(communityItem.iconRes);
			thumbnail.setColorFilter(value.getCurrentTextColor());

			return view;
		}

		@Override
		public void initCard() {

		}

		public class CommunityHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
			/**
			 * initCardHeader never assigns this field, so it stays null and setupInnerViewElements
			 * hides the header icon.
			 */
			public String avatarUrl;

			public CommunityHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view != null) {
					SimpleDraweeView avatarView = view.findViewById(R.id.card_header_ico);
					if (avatarView != null) {
						// With no URL, the icon is hidden rather than filled with a default image
						// as in AccountHeader.
						if (TextUtils.isEmpty(avatarUrl)) {
							avatarView.setVisibility(View.GONE);
						} else {
							try {
								avatarView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
										.setAutoPlayAnimations(false)
										.setOldController(avatarView.getController())
										.build());
							} catch (Exception ex) {
								Logger.error(ex);
							}
						}

					}
					TextView titleView = view.findViewById(R.id.card_header_title);
					if (titleView != null) {
						titleView.setText(mTitle);
						if (appContext.themeManager.isDarkTheme()) {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
						} else {
							titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
						}
					}
				}
			}
		}

		public class CommunityItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
			public String label;
			public String value;
			public int iconRes;
			public String tag;

			public CommunityItem(it.gmariotti.cardslib.library.internal.Card card) {
				super(card);

				initClickListener();
			}

			public final void initClickListener() {
				setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {
					@Override
					public void onItemClick(LinearListView linearListView, View view, int i, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject dataProvider) {
						// Only STATISTICS and PEOPLE open anything. Any other tag falls through
						// and does nothing.
						CommunityCard.CommunityItem item = (CommunityCard.CommunityItem) dataProvider;
						if (item.tag.equals("STATISTICS")) {
							Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						} else if (item.tag.equals("PEOPLE")) {
							Intent intent = new Intent(appContext, ForumPeopleActivity.class);
							intent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(intent);
						}
					}
				});
			}
		}
	}

	/**
	 * Reloads the session for this module. The progress bar is shown before the work starts, the
	 * loading runs in doInBackground, and onPostExecute builds the cards.
	 */
	public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
		@Override
		public void onPreExecute() {
			showProgressBar();
		}

		@Override
		public Boolean doInBackground(Void... params) {
			try {
				// Config is fetched only when the session has none, so repeated refreshes skip
				// this step after the first success.
				if (userSession.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}

				if (userSession.user == null) {
					// Sign in again with the stored credentials
					if (!appContext.forumManager.isLoggedIn()) {
						String username = appContext.preferences.getForumUserName(userSession);
						String password = appContext.preferences.getForumPassword(userSession);
						appContext.forumManager.login(username, password);
					}
					appContext.forumManager.loadUser(moduleId);
				}

				// Any exception is logged and yields false. onPostExecute ignores the result and
				// still builds both cards from whatever session state exists.
				return true;
			} catch (Exception ex) {
				Logger.error(ex);
			}

			return false;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// Stops if the fragment is no longer attached, since building the cards calls
			// getString and touches the activity's views.
			if (!AccountFragment.this.isAdded()) return;

			// Init Account card
			AccountCard accountCard = new AccountCard(appContext);
			accountCard.init();
			// The first load attaches the new card to the view. Later loads, from refresh or a
			// request-111 result, pass it to replaceCard on the card view that already holds one.
			if (AccountFragment.this.accountCard.getCard() == null) {
				AccountFragment.this.accountCard.setCard(accountCard);
			} else {
				AccountFragment.this.accountCard.replaceCard(accountCard);
			}
			AccountFragment.this.accountCard.setVisibility(View.VISIBLE);

			// Init forum card
			CommunityCard communityCard = new CommunityCard(appContext);
			communityCard.init();
			if (AccountFragment.this.forumCard.getCard() == null) {
				AccountFragment.this.forumCard.setCard(communityCard);
			} else {
				AccountFragment.this.forumCard.replaceCard(communityCard);
			}
			AccountFragment.this.forumCard.setVisibility(View.VISIBLE);

			fadeOutProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	public class SignOutTask extends BackgroundTask<Void, Void, Void> {
		public boolean changed = false;

		@Override
		public Void doInBackground(Void... params) {
			// signOut's result is stored in changed, and resetSession runs after it returns,
			// whatever that result is.
			changed = appContext.forumManager.signOut(moduleId);
			appContext.forumManager.resetSession();
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				if (!AccountFragment.this.isAdded()) return;
			} catch (Exception ex) {
				Logger.error(ex);
			}
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

			// Starts collapsed to the magnifier icon and expands when tapped.
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				// The searchable configuration comes from the host activity's component; a null
				// SearchManager just skips this step.
				SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(info);
			}

			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public boolean onClose() {
		// Returning false lets the search view carry out its default close behaviour.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves text changes to the default handling, so nothing happens here
		// while the user types.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The query and module id are sent to the search activity, which is started through the
		// application context.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(intent);
		// Collapses the expanded search field after the search starts. Returning true marks the
		// query as handled here, so the search view does not launch its own search.
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}
}
