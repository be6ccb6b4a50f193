/*
 * Drives the login screen: on startup it fades out an intro logo, then shows a menu whose login,
 * guest, developer and central-mode buttons hand off to the ActivityController, which reports back
 * through the LoginListener callbacks. A cloud check runs before normal login and before central
 * login when the central device is online. Its result code either opens one of three error panels
 * or continues to authentication. mMenuActive blocks menu and help clicks while an error panel is
 * up. mHelpOpen tracks a help overlay that is inflated on first use and is closed or toggled by
 * the back button, the top help button and the bottom menu. The controller must be attached before
 * the view is built, because init() reads central-mode data and the locale from it.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class LoginFragment extends Fragment implements LoginListener, BackListener
{
    private static final long INTRO_ANIM_TIME = 1000;
    private static final String TAG = "login_fragment";
    private static final boolean mDebugLog = false;

    private ActivityController mController;
    private View mRootView;
    private LinearLayout mIntroSpacer;
    private LinearLayout mLoginMain;
    private ImageView mIntroLogo;
    private LinearLayout mIntroLogoWindow;
    private LinearLayout mTopHelp;
    private LinearLayout mTopBack;
    private LinearLayout mTopCloud;
    private LinearLayout mTopTextWindow;
    private TextView mTopText;
    private LinearLayout mTopLanguageSetting;
    private Spinner mTopLanguageSettingSpinner;
    private ImageView mBottomHelpImage;
    private LinearLayout mBottomMenu;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; it is used only to
     * delay hiding the login overlay after a failed login.
     */
    private Handler mHandler = new Handler();
    /**
     * True while the help overlay is shown; HelpPressed and HelpClose keep it in step with the
     * overlay's visibility.
     */
    private boolean mHelpOpen = false;
    /**
     * Holds the view inflated from the help ViewStub; it stays null until help is first opened, so
     * a hide request before then does nothing.
     */
    private View mLoginHelpStub;
    private LinearLayout mHelpCentral;
    
    private LinearLayout mLoginScreen;
    private TextView mLoginStatus;
    private ProgressBar mLoginProgress;
    /**
     * Central-mode data read from the controller in init(); when it is null the central menu entry
     * and the central help section stay hidden.
     */
    private CentralModeData mCurrentCMData;
    private DynamicButton mMenuCentral;
    /**
     * Records whether the pending cloud check was started from the central entry, so a successful
     * check (result 0) leads to central login instead of normal authentication.
     */
    private boolean mCentralLogin = false;
    private static final int MENU_MENU = 2;
    private static final int MENU_ERROR = 3;
    /**
     * MENU_MENU while the menu is usable, MENU_ERROR while an error panel is shown; menu buttons
     * and help do nothing in the error state.
     */
    private int mMenuActive = MENU_MENU;
    private LinearLayout mErrorApp;
    private LinearLayout mErrorCloud;
    private LinearLayout mErrorInternet;

    public LoginFragment() {
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once per fragment instance; on later calls the
        // cached hierarchy is returned as is, so listeners and init() do not run again.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_login, container, false);

            mIntroSpacer = (LinearLayout) mRootView.findViewById(R.id.IntroSpacer);
            mLoginMain = (LinearLayout) mRootView.findViewById(R.id.LoginMain);
            LinearLayout loginMenu = (LinearLayout) mRootView.findViewById(R.id.LoginMenu);
            // The login, guest and developer buttons stay local because only their click handlers
            // need them.
            DynamicButton mMenuLogin = (DynamicButton) mRootView.findViewById(R.id.LoginMenuLogin);
            DynamicButton mMenuGuest = (DynamicButton) mRootView.findViewById(R.id.LoginMenuGuest);
            DynamicButton mMenuDev = (DynamicButton) mRootView.findViewById(R.id.LoginMenuDeveloper);
            mMenuCentral = (DynamicButton) mRootView.findViewById(R.id.LoginMenuCentralMode);
            mErrorApp = (LinearLayout) mRootView.findViewById(R.id.LoginErrorUpdate);
            mErrorCloud = (LinearLayout) mRootView.findViewById(R.id.LoginErrorCloud);
            mErrorInternet = (LinearLayout) mRootView.findViewById(R.id.LoginErrorInternet);
            Button mErrorAppCancel = (Button) mRootView.findViewById(R.id.LoginErrorUpdateCancel);
            Button mErrorCloudCancel = (Button) mRootView.findViewById(R.id.LoginErrorCloudCancel);
            Button mErrorInternetCancel = (Button) mRootView.findViewById(R.id.LoginErrorInternetCancel);
            mIntroLogoWindow = (LinearLayout) mRootView.findViewById(R.id.introLogoWindow);
            mIntroLogo = (ImageView) mRootView.findViewById(R.id.IntroLogo);
            mTopBack = (LinearLayout) mRootView.findViewById(R.id.LogoBack);
            mTopHelp = (LinearLayout) mRootView.findViewById(R.id.LogoHelp);
            mTopCloud = (LinearLayout) mRootView.findViewById(R.id.LogoCloudStatus);
            mTopTextWindow = (LinearLayout) mRootView.findViewById(R.id.LogoTextWindow);
            mTopText = (TextView) mRootView.findViewById(R.id.LogoText);
            mTopLanguageSetting = (LinearLayout) mRootView.findViewById(R.id.LogoLanguageSetting);
            mTopLanguageSettingSpinner = (Spinner) mRootView.findViewById(R.id.LogoLanguageSettingSpinner);
            FrameLayout loginBase = (FrameLayout) mRootView.findViewById(R.id.LoginBase);
            mLoginScreen = (LinearLayout) mRootView.findViewById(R.id.LoginScreen);
            mLoginStatus = (TextView) mRootView.findViewById(R.id.LoginStatus);
            mLoginProgress = (ProgressBar) mRootView.findViewById(R.id.progressBar4);
            mBottomHelpImage = (ImageView) mRootView.findViewById(R.id.BottomMenuImage);
            mBottomMenu = (LinearLayout) mRootView.findViewById(R.id.BottomMenu);

            mTopHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpPressed();
                }
            });

            mTopBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackPressed();
                }
            });

            mMenuLogin.setMainClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while an error panel is up; otherwise it starts a normal,
                    // non-central cloud check whose outcome arrives in CloudCheckResult.
                    if (mMenuActive == MENU_MENU) {
                        mCentralLogin = false;
                        mController.doCloudCheck();
                    }
                }
            });

            mMenuGuest.setMainClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuActive == MENU_MENU) {
                        // Guest login is the temporary one (true); the developer button calls the
                        // same path with false.
                        LoginMenuGuestClick(true);
                    }
                }
            });
            mMenuDev.setMainClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuActive == MENU_MENU) {
                        LoginMenuGuestClick(false);
                    }
                }
            });
            mMenuCentral.setMainClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMenuActive == MENU_MENU) {
                        LoginMenuCentralClick();
                    }
                }
            });

            mErrorAppCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each cancel button closes its own error panel, restores the bottom menu and
                    // returns to the menu state, so menu clicks work again.
                    mMenuActive = MENU_MENU;
                    mErrorApp.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            });
            mErrorCloudCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuActive = MENU_MENU;
                    mErrorCloud.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            });
            mErrorInternetCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMenuActive = MENU_MENU;
                    mErrorInternet.setVisibility(View.GONE);
                    mBottomMenu.setVisibility(View.VISIBLE);
                }
            });
            mBottomMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bottom menu toggles help; while an error panel is up, HelpPressed does
                    // nothing, so help cannot open then.
                    if (mHelpOpen) {
                        HelpClose();
                    } else {
                        HelpPressed();
                    }
                }
            });

            // init() reads from mController, which onAttach sets before the view is created.
            init();
        }

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityController or this cast throws
        // ClassCastException; registering here lets the controller reach the fragment before
        // onResume.
        mController = (ActivityController) activity;
        mController.setLoginListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-registers the fragment as both login and back listener, then replays the
        // intro logic for the current startup state.
        if (isAdded()) {
            mController.setLoginListener(this);
            mController.setBackListener(this);
            intro();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean BackPressed() {
        if (mMenuActive == MENU_ERROR) {
            mErrorInternet.setVisibility(View.GONE);
            mErrorCloud.setVisibility(View.GONE);
            mErrorApp.setVisibility(View.GONE);
            mBottomMenu.setVisibility(View.VISIBLE);
            mMenuActive = MENU_MENU;
            return true;
        }
        if (mHelpOpen) {
            HelpClose();
            return true;
        } else {
            return false;
        }
    }

    public void HelpPressed() {
        // Help opens only from the menu state and only when it is not already open; the bottom
        // help icon is tinted green while open, and HelpClose clears the tint.
        if (mMenuActive == MENU_MENU && !mHelpOpen) {
            mHelpOpen = true;
            loadLoginHelpScreen(true);
            mBottomHelpImage.setColorFilter(getResources().getColor(R.color.HelpGreen), PorterDuff.Mode.SRC_IN);
        }
    }

    public void HelpClose() {
        mHelpOpen = false;
        loadLoginHelpScreen(false);
        mBottomHelpImage.setColorFilter(null);
    }

    public void loadLoginHelpScreen(boolean visible) {
        // ViewStub.inflate replaces the stub in the hierarchy, so it can run only once; afterwards
        // mLoginHelpStub holds the inflated view, and later calls only toggle its visibility.
        if (mLoginHelpStub == null && visible) {
            mLoginHelpStub = ((ViewStub) mRootView.findViewById(R.id.LoginHelpStub))
                    .inflate();
            FrameLayout mWindowLoginHelp = (FrameLayout) mRootView.findViewById(R.id.LoginHelpWindow);
            mWindowLoginHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpClose();
                }
            });
            mHelpCentral = (LinearLayout) mRootView.findViewById(R.id.LoginHelpCentral);
        }
        if (visible) {
            // The central help section shows only when the central feature is enabled and
            // central-mode data exists and is active, the same rule init() applies to the central
            // menu button.
            if (mController.isCentralFeatureEnabled()) {
                if (mCurrentCMData != null && mCurrentCMData.CMActive) {
                    mHelpCentral.setVisibility(View.VISIBLE);
                } else {
                    mHelpCentral.setVisibility(View.GONE);
                }
            } else {
                mHelpCentral.setVisibility(View.GONE);
            }
            mLoginHelpStub.setVisibility(View.VISIBLE);
        } else if (mLoginHelpStub != null) {
            mLoginHelpStub.setVisibility(View.GONE);
        }
    }

    public void intro() {
        // Three cases: during startup the intro animation runs; after startup but before init has
        // finished, finishInit reveals the menu directly; otherwise the menu is shown without
        // touching controller state.
        if (mController.isStartup()) {
            introAnimation();
        } else {
            if (!mController.finishedInit()) {
                finishInit();
            } else {
                mIntroSpacer.setVisibility(View.GONE);
                mIntroLogoWindow.setVisibility(View.GONE);
                mLoginMain.setVisibility(View.VISIBLE);
            }
        }
    }

    public void LanguageSelect(AdapterView<?> parent, int position) {
        // The selected label is compared with the localized language names through String.matches,
        // so the resource text acts as a regular expression. Locale 1 is English and 2 is German.
        // A change is requested only when it differs from the current locale, so reselecting the
        // current language does nothing.
        String language = parent.getItemAtPosition(position).toString();
        
        if (language.matches(getString(R.string.language_english))) {
            if (mController.getLocale() != 1) {
                mController.languageNoLogout("en");
            }
        } else if (language.matches(getString(R.string.language_german))) {
            if (mController.getLocale() != 2) {
                mController.languageNoLogout("de");
            }
        }
    }

    public void init() {
        mTopBack.setVisibility(View.GONE);
        mTopHelp.setVisibility(View.GONE);
        mTopCloud.setVisibility(View.GONE);
        mLoginProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.RP_neoCI_blue_dark), PorterDuff.Mode.SRC_IN);
        mCurrentCMData = mController.getCurrentCMData();
        // The central menu button appears only if central-mode data exists, the feature is enabled
        // and the data is active; any other combination hides it.
        if (mCurrentCMData != null && mController.isCentralFeatureEnabled()) {
            if (mCurrentCMData.CMActive) {
                mMenuCentral.setVisibility(View.VISIBLE);
            } else {
                mMenuCentral.setVisibility(View.GONE);
            }
        } else {
            mMenuCentral.setVisibility(View.GONE);
        }
        mTopTextWindow.setVisibility(View.GONE);
        mTopText.setVisibility(View.GONE);
        mTopLanguageSetting.setVisibility(View.VISIBLE);
        String[] myResArray = getResources().getStringArray(R.array.language_arrays);
        List<String> shortOptions = Arrays.asList(myResArray);
        NeoArrayAdapter langAdapter = new NeoArrayAdapter(getActivity(), R.layout.neo_spinner_item, shortOptions);
        mTopLanguageSettingSpinner.setAdapter(langAdapter);
        mTopLanguageSettingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In a Spinner the first child is the view showing the current selection; it is
                // recolored on every selection.
                TextView tv = (TextView) parent.getChildAt(0);
                tv.setTextColor(getResources().getColor(R.color.alt_text_dark));
                LanguageSelect(parent, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The initial selection is posted so it runs after the spinner is laid out. Example: with
        // locale 2, position 1 is selected, onItemSelected passes the German label to
        // LanguageSelect, which finds getLocale() already 2 and requests no change. Locales other
        // than 1 and 2 leave the selection untouched.
        mTopLanguageSettingSpinner.post(new Runnable() {
            @Override
            public void run() {
                switch(mController.getLocale()) {
                    case 1: //EN
                        mTopLanguageSettingSpinner.setSelection(0);
                        break;
                    case 2: //DE
                        mTopLanguageSettingSpinner.setSelection(1);
                        break;
                }
            }
        });
    }

    public void introAnimation() {
        mIntroSpacer.setVisibility(View.GONE);
        mIntroLogoWindow.setVisibility(View.VISIBLE);
        mLoginMain.setVisibility(View.GONE);
        // Posted so the animation starts once the logo window is on screen; requestInit is issued
        // as the fade begins, and the 1000 ms fade to transparent ends in finishInit.
        mIntroLogoWindow.post(new Runnable() {
            @Override
            public void run() {
                mController.requestInit();
                mIntroLogoWindow.animate()
                        .alpha(0.0f)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                finishInit();
                            }
                        })
                        .setDuration(INTRO_ANIM_TIME)
                        .start();
            }
        });
    }

    public void finishInit() {
        // The animation end action can fire after the fragment is detached, so views are touched
        // and startup is marked finished only while it is added. The logo drawable is released
        // because it is no longer shown.
        if (isAdded()) {
            mIntroSpacer.setVisibility(View.GONE);
            mIntroLogoWindow.setVisibility(View.GONE);
            mLoginMain.setVisibility(View.VISIBLE);

            mIntroLogo.setImageDrawable(null);
            mController.finishedStartup();
        }
    }

    public void LoginMenuGuestClick(boolean temporary) {
        mController.loginGuest(temporary);
    }

    public void LoginMenuCentralClick() {
        // mCurrentCMData must be non-null here. An online central device first goes through a
        // cloud check with mCentralLogin set, so result 0 calls loginCentral(true). An offline one
        // calls loginCentral(false) at once, with no cloud check.
        if (mCurrentCMData.CMOnline) {
            mCentralLogin = true;
            mController.doCloudCheck();
        } else {
            mController.loginCentral(false);
        }
    }

    @Override
    public void CloudCheckResult(int result) {
        // Codes 1 to 3 each show exactly one error panel, hide the bottom menu and enter the error
        // state; 0 hides all panels and continues login; any other value changes nothing. Result 0
        // leaves mMenuActive and the bottom menu as they are.
        switch (result) {
            case 1:
                //update needed
                mErrorInternet.setVisibility(View.GONE);
                mErrorCloud.setVisibility(View.GONE);
                mErrorApp.setVisibility(View.VISIBLE);
                mBottomMenu.setVisibility(View.GONE);
                mMenuActive = MENU_ERROR;
                break;
            case 2:
                //cloud is offline
                mErrorInternet.setVisibility(View.GONE);
                mErrorApp.setVisibility(View.GONE);
                mErrorCloud.setVisibility(View.VISIBLE);
                mBottomMenu.setVisibility(View.GONE);
                mMenuActive = MENU_ERROR;
                break;
            case 3:
                //no internet
                mErrorInternet.setVisibility(View.VISIBLE);
                mErrorCloud.setVisibility(View.GONE);
                mErrorApp.setVisibility(View.GONE);
                mBottomMenu.setVisibility(View.GONE);
                mMenuActive = MENU_ERROR;
                break;
            case 0:
                mErrorInternet.setVisibility(View.GONE);
                mErrorCloud.setVisibility(View.GONE);
                mErrorApp.setVisibility(View.GONE);

                // Central login follows only if the check was started from the central entry and
                // the feature is enabled; otherwise normal authentication is requested.
                if (mController.isCentralFeatureEnabled() && mCentralLogin) {
                    mController.loginCentral(true);
                } else {
                    mController.requestAuth();
                }
                break;
        }
    }

    @Override
    public void LoginResult(MainActivity.LoginLevel result) {
        // NONE leaves the screen as it is; any other level swaps to the central screen when
        // central mode is enabled and active, else to the objects screen.
        switch (result) {
            case NONE:
                break;
            default:
                if (mController.isCentralFeatureEnabled() && mController.isCentralActive()) {
                    mController.swapFragment(MainActivity.FragmentID.CENTRAL);
                } else {
                    mController.swapFragment(MainActivity.FragmentID.OBJECTS);
                }
                break;
        }
    }

    @Override
    public void LoginStarted() {
        // Shows the login overlay with the in-progress status; LoginFinished later updates or
        // hides it.
        mLoginScreen.setVisibility(View.VISIBLE);
        mLoginStatus.setText(getString(R.string.Status_Login));
    }

    @Override
    public void LoginFinished(boolean success, String message) {
        // On success the overlay stays up with the success text. On failure the message is shown
        // for 800 ms, then the overlay is hidden and its text reset, but only if the controller
        // reports the application is still alive.
        if (success) {
            mLoginStatus.setText(getString(R.string.Status_Login_Success));
        } else {
            mLoginStatus.setText(message);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mController.isApplicationStillLiving()) {
                        mLoginScreen.setVisibility(View.GONE);
                        mLoginStatus.setText(getString(R.string.Status_Login));
                    }
                }
            }, 800);
        }
    }

    @Override
    public void StartCentralLogin() {
        LoginMenuCentralClick();
    }
}
