/*
 * Builds a FrameLayout compound button by inflating one of several layouts (plain symbol, neo
 * symbol, swipeable deletable symbol, deletable toggle, deletable toggle with symbol, their help
 * forms and an edit form) and keeping references to the child views each layout contains. The
 * constructor reads styled attributes and picks a layout, and the public set* methods can inflate
 * a different one later, clearing the old children first. Touch handling on mView, the view the
 * chosen layout designates, drives the pressed look through setViewPressed. In deletable layouts
 * the same handler drives a horizontal swipe that slides a delete panel open or closed and ends in
 * onDelete or offDelete, which report to a SlideListener. A three-position toggle is built from
 * three stacked Switch views that setTriToggle swaps between, while toggleBackground switches
 * between a filled look and a transparent one, loading through Glide targets when Glide is
 * enabled.
 */
package lordetro.rpbluetoothcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

/**
 * Child view fields point into whichever layout was inflated last. A field that layout does not
 * look up keeps its earlier value or stays null, so most public methods check the variant flags or
 * null before touching a view.
 */
public class DynamicButton extends FrameLayout {
    /**
     * The view that receives touch, click, long click and the main tag. Each init routine sets it:
     * mMainButton for symbol layouts, mMainText for the toggle layouts, mMainRectangle for
     * toggle-symbol layouts, and mRoot for the edit help layout.
     */
    private View mView;
    /**
     * Set from inflate(..., this, true), which returns the root passed in, so this refers to this
     * view itself. Being non-null is what tells an init routine that an earlier layout exists and
     * must be removed first.
     */
    public View mRoot;
    public Context mContext;
    /**
     * Some of these are null, depending on the layout; for example mMenuButton is looked up only
     * by the deletable symbol layouts.
     */
    public FrameLayout mMainButton, mMenuButton, mMainButtonDisplay, mToggleFrame;
    private FrameLayout mMainCheckBox;
    private ImageView mMainCheckBoxMark;
    public Button mMainText, mOkButton, mSubText;
    public ImageButton mDeleteButton;
    public ImageView mMainGraphic, mDeleteBG, mOkBG, mSymbolBG, mToggleBG, mPaddingBG;
    public TextView mToggleTextOn, mToggleTextOff,
    mToggleTextOnActive, mToggleTextOffActive, mToggleTextAuto, mToggleTextAutoActive;
    private SlideListener mSlideListener;
    private TextListener mTextListener;
    private View.OnClickListener mDeleteClick, mOkClick;
    private Activity mWithActivity;
    public LinearLayout mDeleteAnimator, mOkAnimator, mLeftBar, mMainLayout, mMainRectangle;
    public EditText mOkEdit;
    public Switch mToggleButton, mToggleButton2, mToggleButton3;
    public MLRoundedImageView mMainGraphicRound;
    /**
     * Created on the thread that constructs the view. It posts LongPressRunner after the
     * long-press timeout when a touch goes down and mLongClickable is set.
     */
    final Handler mHandler = new Handler();
    public boolean mSymbolNeo = false;

    /**
     * Indexes handed back unchanged to SlideListener.slideChanged and TextListener.textChanged, so
     * one listener can serve many buttons.
     */
    private int mSlidePosition, mTextPosition;
    /**
     * mDownX and mDownY are raw screen coordinates recorded at ACTION_DOWN. mTranslationX holds
     * the current horizontal drag and is added to every incoming event's x before the event is
     * handled.
     */
    private float mDownX, mDownY, mTranslationX;
    /**
     * mSwiping turns true once a move passes the slop test and is reset at the end of the gesture.
     * mSwipingLeft holds the drag direction from the latest qualifying move.
     */
    public boolean mSwiping, mSwipingLeft;
    /**
     * mLongPress is raised by LongPressRunner so the following UP or CANCEL skips the click.
     * mDeleting records whether the delete panel is open. mEditing gates the ok click. mAllCaps is
     * overwritten in the constructor from attribute 0.
     */
    public boolean mLongPress, mDeleting = false, mEditing = false, mAllCaps = true;
    /**
     * Variant flags. Every init routine sets all three, so after initialisation at most one is
     * true; all false means a plain or neo symbol button.
     */
    public boolean mDeletableSymbol = false, mDeletableToggleOnly = false, mDeletableToggleSymbol = false;
    /**
     * Filled by prepareDeleteSwipe and zero before it runs. onEdit also uses mDeleteTotalWidth to
     * size mOkSpace.
     */
    private int mSlop, mMinFlingVelocity, mMaxFlingVelocity, mDeleteTotalWidth = 0, mDeleteSpaceWidth = 0;
    public Space mDeleteSpace, mOkSpace;
    /**
     * Non-null only during a gesture: obtained on ACTION_DOWN and recycled, then nulled, on the UP
     * or CANCEL paths that finish the gesture.
     */
    private VelocityTracker mTracker;
    public String mButtonText = "";
    public String mButtongraphicUri = "";
    public boolean mUseButtonGraphicUri = false;
    public boolean mGraphicActive = false;
    public boolean mUseButtonGraphic = false;
    public boolean mGraphicRound = false;
    private boolean mUseGlide = false;
    public boolean mLongClickable = false;
    public boolean mRadioButtonCallback = false;
    public Runnable mRadioButtonCallbackOn, mRadioButtonCallbackOff;
    public boolean mLeftBarColorSet = false;
    public boolean mBackgroundGone = false;
    public boolean mThumbYellow = false;
    /**
     * The mRecycle fields track what recycleImageSet and recycleImageClear last put into
     * mMainGraphic. They let recycleImageClear skip reloading a placeholder that is already shown.
     */
    public boolean mRecycleImageSet = false;
    public boolean mRecyclePlaceholderUsed = false;
    public int mRecyclePlaceholderNumber = 0;
    /**
     * Set to true by every set* re-initialiser except setSymbol.
     */
    public boolean initialized = false;
    public boolean mRecycleButton = false;
    public boolean mMainCheckBoxChecked = false;
    /**
     * When true, swipes are still recognised and taps still click, but the delete panel is neither
     * moved nor opened or closed by touch.
     */
    public boolean mDisableSlide = false;


    /**
     * Delegates to the three-argument constructor with null attributes and a null fragment, so
     * every attribute read there falls back to its default.
     */
    public DynamicButton(Context context) {
        this(context, null);
        mContext = context;
    }

    /**
     * Delegates with a null fragment; the three-argument constructor does the work.
     */
    public DynamicButton(Context context, AttributeSet set) {
        this(context, set, null);
        mContext = context;
    }

    /**
     * Reads the styled attributes, decides whether Glide may be used, then calls exactly one init
     * routine to inflate the layout and wire its views.
     */
    public DynamicButton(Context context, AttributeSet attrs, Fragment fragment) {
        super(context, attrs);
        mContext = context;
        // indices into R.styleable.DynamicButton
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.DynamicButton, 0, 0);
        // getString returns null when the attribute is absent, which replaces the field's
        // empty-string initialiser with null.
        mButtonText = attributes.getString(8);
        Drawable ButtonGraphic = attributes.getDrawable(4);
        // A graphic is used only when the layout actually supplied a drawable, and the init
        // routines read this flag to choose between loading the drawable and hiding both image
        // views.
        mUseButtonGraphic = (ButtonGraphic != null);
        mDeletableSymbol = attributes.getBoolean(1, false);
        mDeletableToggleOnly = attributes.getBoolean(2, false);
        mDeletableToggleSymbol = attributes.getBoolean(3, false);
        mGraphicRound = attributes.getBoolean(5, false);
        // Overrides the field initialiser's true, so a button without this attribute starts
        // without all-caps.
        mAllCaps = attributes.getBoolean(0, false);
        mSymbolNeo = attributes.getBoolean(7, false);
        mUseGlide = attributes.getBoolean(9, false);
        // Recycling returns the TypedArray to the pool, so every read has to happen before this
        // line.
        attributes.recycle();

        // GlideApp.with is always called with mWithActivity, so without an Activity context
        // mUseGlide is forced off and mWithActivity stays null.
        if (context instanceof Activity) {
            mWithActivity = (Activity) context;
        } else {
            //no Activity supplied, Glide cannot be used
            mUseGlide = false;
        }
        // The checks run in order of precedence: toggle-with-symbol, toggle only, deletable
        // symbol, neo, then plain. For example, if both attribute 1 and attribute 2 are true, the
        // toggle layout is built and initDeletableToggleButton resets mDeletableSymbol to false.
        if(mDeletableToggleSymbol){
            initDeletableToggleSymbolButton(ButtonGraphic);
        }
        else if(mDeletableToggleOnly){
            initDeletableToggleButton(ButtonGraphic);
        }
        else if(mDeletableSymbol){
            initDeletableSymbolButton(ButtonGraphic);
        }
        else if(mSymbolNeo){
            initSymbolButtonTwo(ButtonGraphic);
        }
        else {
            initSymbolButton(ButtonGraphic);
        }
    }

    /**
     * Clearing the target first cancels any request still bound to it, so a late result from an
     * earlier load cannot replace this one. The drawable then arrives in the target's
     * onResourceReady.
     */
    private void setBackgroundGlide(Target target, int resource){
        GlideApp.with(mWithActivity).clear(target);
        GlideApp.with(mWithActivity).load(resource).into(target);
    }

    /**
     * Same clear-then-load sequence as setBackgroundGlide, but with a solid ColorDrawable, so
     * colours and drawables go through the same targets.
     */
    private void setBackgroundColorGlide(Target target, int color){
        GlideApp.with(mWithActivity).clear(target);
        GlideApp.with(mWithActivity).load(new ColorDrawable(color)).into(target);
    }

    /**
     * Swaps the pressed and released backgrounds of the parts that exist in the current variant.
     * The toggle variants use the v4 drawables, the deletable symbol variant uses v3, and the
     * plain and neo symbol buttons use v4 text and image drawables. Paddings are read before any
     * setBackground and written back at the end, because setting a drawable background can replace
     * a view's padding.
     */
    private void setViewPressed(boolean pressed){
        int pLeft = mMainText.getPaddingLeft(),
                pTop = mMainText.getPaddingTop(),
                pRight = mMainText.getPaddingRight(),
                pBottom = mMainText.getPaddingBottom();
                int spLeft = 0,
                spTop =  0,
                spRight = 0,
                spBottom = 0;

                if(mSubText != null){
                    spLeft = mSubText.getPaddingLeft();
                            spTop = mSubText.getPaddingTop();
                            spRight = mSubText.getPaddingRight();
                            spBottom = mSubText.getPaddingBottom();
                }

                if(pressed){
                    // In toggle-only mode mSymbolBG is left alone, because
                    // initDeletableToggleButton never looks it up.
                    if(mDeletableToggleOnly || mDeletableToggleSymbol){
                        mMainText.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text_pressed_bg));
                        if(mSubText != null){
                            mSubText.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text_pressed_bg));
                        }
                        // A left bar colour chosen through setLeftBar(true, ...) sets
                        // mLeftBarColorSet, which keeps the pressed and released states from
                        // painting over it.
                        if(!mLeftBarColorSet && mLeftBar != null){
                            mLeftBar.setBackgroundColor(getResources().getColor(R.color.v4_button_pressed_background));
                        }
                        if(mMenuButton != null){
                            mMenuButton.setBackgroundColor(getResources().getColor(R.color.v4_button_pressed_background));
                        }

                        if(mDeletableToggleOnly || mDeletableToggleSymbol){
                            mToggleBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_image_pressed_bg));
                        }
                        // The toggle-with-symbol layout uses the text drawable for both the left
                        // padding strip and the symbol area, so the row reads as one continuous
                        // text surface.
                        if(mDeletableToggleSymbol) {
                            mPaddingBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text_pressed_bg));
                            mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text_pressed_bg));
                        }
                        else if(!mDeletableToggleOnly){
                            mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_image_pressed_bg));
                        }
                    }
                    else if(mDeletableSymbol){
                        mMainText.setBackground(getResources().getDrawable(R.drawable.a_button_v3_text_pressed_bg));
                        if(mSubText != null){
                            mSubText.setBackground(getResources().getDrawable(R.drawable.a_button_v3_text_pressed_bg));
                        }

                        mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v3_image_pressed_bg));

                        if(!mLeftBarColorSet && mLeftBar != null){
                            mLeftBar.setBackgroundColor(getResources().getColor(R.color.v3_button_pressed_background));
                        }
                        if(mMenuButton != null){
                            mMenuButton.setBackgroundColor(getResources().getColor(R.color.v3_button_pressed_background));
                        }
                    }
                    else{
                        mMainText.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text_pressed_bg));
                        mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_image_pressed_bg));
                    }
                }
                else{
                    if(mDeletableToggleOnly || mDeletableToggleSymbol){
                        mMainText.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text));
                        if(mSubText != null){
                            mSubText.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text));
                        }
                        if(!mLeftBarColorSet && mLeftBar != null){
                            mLeftBar.setBackgroundColor(getResources().getColor(R.color.v4_button_background));
                        }
                        if(mMenuButton != null){
                            mMenuButton.setBackgroundColor(getResources().getColor(R.color.v4_button_background));
                        }

                        if(mDeletableToggleOnly || mDeletableToggleSymbol){
                            mToggleBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_image_bg));
                        }
                        if(mDeletableToggleSymbol) {
                            mPaddingBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text));
                            mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text));
                        }
                        else if(!mDeletableToggleOnly){
                            mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_image_bg));
                        }
                    }
                    else if(mDeletableSymbol){
                        mMainText.setBackground(getResources().getDrawable(R.drawable.a_button_v3_text));
                        if(mSubText != null){
                            mSubText.setBackground(getResources().getDrawable(R.drawable.a_button_v3_text));
                        }
                        mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v3_image_bg));

                        if(!mLeftBarColorSet && mLeftBar != null){
                            mLeftBar.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                        }
                        if(mMenuButton != null){
                            mMenuButton.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                        }

                    }
                    else{
                        mMainText.setBackground(getResources().getDrawable(R.drawable.a_button_v4_text));
                        mSymbolBG.setBackground(getResources().getDrawable(R.drawable.a_button_v4_image_bg));
                    }
                }
                // Puts back the paddings captured at the start, which the background changes above
                // may have reset.
                mMainText.setPadding(pLeft, pTop, pRight, pBottom);
                if(mSubText != null){
                    mSubText.setPadding(spLeft, spTop, spRight, spBottom);
                }
                // When the transparent look is active, the released branch above has just put the
                // filled drawables back, so toggleBackground(false) clears them again. A press
                // leaves the filled look showing until release.
                if (mBackgroundGone && !pressed) toggleBackground(false);
    }

    /**
     * Builds the plain symbol layout with no delete or toggle parts. The variant flags are cleared
     * first because setViewPressed and the public setters branch on them.
     */
    private void initSymbolButton(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews(); //to reset the whole stuff...
        mDeletableSymbol = false;
        mDeletableToggleOnly = false;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_symbol, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainGraphic = mRoot.findViewById(R.id.mainButtonGraphic);
        mMainGraphicRound = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mSymbolBG = mRoot.findViewById(R.id.mainButtonBackground);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);

        // Returning false lets the button's own onTouchEvent run as usual, so its normal click and
        // long-click handling still work. This listener only switches the pressed look.
        mMainButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setViewPressed(true);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    setViewPressed(false);
                }
                return false;
            }
        });

        // Must come after mMainText has been looked up, because setTextCapital writes to it
        // directly.
        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        // With Glide, both round and square images go into mMainGraphic (round ones through
        // circleCrop) and mMainGraphicRound is hidden. Without Glide, a round image goes into the
        // MLRoundedImageView and mMainGraphic is hidden instead. Without a graphic, both image
        // views are hidden.
        if(mUseButtonGraphic){
            if(mUseGlide){
                if(mGraphicRound) {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
                else {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
            else{
                if(mGraphicRound){
                    mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    mMainGraphic.setVisibility(GONE);
                }
                else{
                    mMainGraphic.setImageDrawable(ButtonGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
        }
        else{
            mMainGraphic.setVisibility(GONE);
            mMainGraphicRound.setVisibility(GONE);
        }
        // mView receives setMainClick, setLongClick and the main tag, so those calls must come
        // after an init routine.
        mView = mMainButton;
    }

    /**
     * Same wiring as initSymbolButton, but it inflates the neo layout chosen by attribute 7.
     */
    private void initSymbolButtonTwo(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews(); //to reset the whole stuff...
        mDeletableSymbol = false;
        mDeletableToggleOnly = false;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.neo_button_v3_symbol, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainGraphic = mRoot.findViewById(R.id.mainButtonGraphic);
        mMainGraphicRound = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mSymbolBG = mRoot.findViewById(R.id.mainButtonBackground);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);

        mMainButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    setViewPressed(true);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    setViewPressed(false);
                }
                return false;
            }
        });

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        if(mUseButtonGraphic){
            if(mUseGlide){
                if(mGraphicRound) {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
                else {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
            else{
                if(mGraphicRound){
                    mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    mMainGraphic.setVisibility(GONE);
                }
                else{
                    mMainGraphic.setImageDrawable(ButtonGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
        }
        else{
            mMainGraphic.setVisibility(GONE);
            mMainGraphicRound.setVisibility(GONE);
        }
        mView = mMainButton;
    }

    /**
     * Builds the swipe-to-delete symbol layout with sub text and menu button. It installs no
     * pressed-state listener of its own, because prepareDeleteSwipe puts one on mView that calls
     * setViewPressed itself.
     */
    private void initDeletableSymbolButton(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews(); //to reset the whole stuff...
        mDeletableSymbol = true;
        mDeletableToggleOnly = false;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_symbol_deletable, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainGraphic = mRoot.findViewById(R.id.mainButtonGraphic);
        mMainGraphicRound = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mSubText = mRoot.findViewById(R.id.mainButtonSubText);
        mDeleteButton = mRoot.findViewById(R.id.deleteButton);
        mDeleteBG = mRoot.findViewById(R.id.deleteBackground);
        mDeleteSpace = mRoot.findViewById(R.id.deleteSpace);
        mDeleteAnimator = mRoot.findViewById(R.id.deleteAnimator);
        mSymbolBG = mRoot.findViewById(R.id.mainButtonBackground);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);
        mMenuButton = mRoot.findViewById(R.id.menuButton);

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        if(mUseButtonGraphic){
            if(mUseGlide){
                if(mGraphicRound) {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
                else {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
            else{
                if(mGraphicRound){
                    mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    mMainGraphic.setVisibility(GONE);
                }
                else{
                    mMainGraphic.setImageDrawable(ButtonGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
        }
        else{
            mMainGraphic.setVisibility(GONE);
            mMainGraphicRound.setVisibility(GONE);
        }
        // mView must be set before prepareDeleteSwipe, which reads its context and installs the
        // swipe listener on it. prepareDeleteBG needs mDeleteBG from the lookups above.
        mView = mMainButton;
        prepareDeleteBG();
        prepareDeleteSwipe();
    }

    /**
     * Same as initDeletableSymbolButton, but it inflates the help form of the layout.
     */
    private void initDeletableSymbolButtonHelp(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews(); //to reset the whole stuff...
        mDeletableSymbol = true;
        mDeletableToggleOnly = false;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_symbol_deletable_help, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainGraphic = mRoot.findViewById(R.id.mainButtonGraphic);
        mMainGraphicRound = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mSubText = mRoot.findViewById(R.id.mainButtonSubText);
        mDeleteButton = mRoot.findViewById(R.id.deleteButton);
        mDeleteBG = mRoot.findViewById(R.id.deleteBackground);
        mDeleteSpace = mRoot.findViewById(R.id.deleteSpace);
        mDeleteAnimator = mRoot.findViewById(R.id.deleteAnimator);
        mSymbolBG = mRoot.findViewById(R.id.mainButtonBackground);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);
        mMenuButton = mRoot.findViewById(R.id.menuButton);

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        if(mUseButtonGraphic){
            if(mUseGlide){
                if(mGraphicRound) {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
                else {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
            else{
                if(mGraphicRound){
                    mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    mMainGraphic.setVisibility(GONE);
                }
                else{
                    mMainGraphic.setImageDrawable(ButtonGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
        }
        else{
            mMainGraphic.setVisibility(GONE);
            mMainGraphicRound.setVisibility(GONE);
        }
        mView = mMainButton;
        prepareDeleteBG();
        prepareDeleteSwipe();
    }

    /**
     * Builds the deletable toggle layout, including three switches, the on/off/auto labels and the
     * hidden edit field with its ok button. mView is mMainText, so swipes and taps are caught on
     * the text. mSubText is not looked up here.
     */
    private void initDeletableToggleButton(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews(); //to reset the whole stuff...
        mDeletableSymbol = false;
        mDeletableToggleOnly = true;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_toggle_deletable, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mDeleteButton = mRoot.findViewById(R.id.deleteButton);
        mDeleteBG = mRoot.findViewById(R.id.deleteBackground);
        mDeleteSpace = mRoot.findViewById(R.id.deleteSpace);
        mToggleButton = mRoot.findViewById(R.id.switchButton);
        mToggleButton2 = mRoot.findViewById(R.id.switchButton2);
        mToggleButton3 = mRoot.findViewById(R.id.switchButton3);
        mToggleFrame = mRoot.findViewById(R.id.switchButtonFrame);
        mDeleteAnimator = mRoot.findViewById(R.id.deleteAnimator);
        mOkButton = mRoot.findViewById(R.id.okButton);
        mOkBG = mRoot.findViewById(R.id.okBackground);
        mOkAnimator = mRoot.findViewById(R.id.okAnimator);
        mOkSpace = mRoot.findViewById(R.id.okSpace);
        mOkEdit = mRoot.findViewById(R.id.okEdit);
        mMainLayout = mRoot.findViewById(R.id.mainButtonLayout);
        mToggleBG = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mToggleTextOn = mRoot.findViewById(R.id.switchTextOn);
        mToggleTextOff = mRoot.findViewById(R.id.switchTextOff);
        mToggleTextAuto = mRoot.findViewById(R.id.switchTextAuto);
        mToggleTextOnActive = mRoot.findViewById(R.id.switchTextOnActive);
        mToggleTextOffActive = mRoot.findViewById(R.id.switchTextOffActive);
        mToggleTextAutoActive = mRoot.findViewById(R.id.switchTextAutoActive);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);

        // TextView.setText also triggers text watchers, so setEditText reports to the TextListener
        // just as typing does, tagged with mTextPosition.
        mOkEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if(mTextListener != null) mTextListener.textChanged(editable.toString(), mTextPosition);
            }
        });

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        mView = mMainText;
        prepareDeleteBG();
        prepareDeleteSwipe();
    }

    /**
     * The help form of the toggle looks up only the first switch and the on/off labels.
     * mToggleButton2, mToggleButton3, the auto labels and the ok parts keep whatever an earlier
     * layout left in them.
     */
    private void initDeletableToggleButtonHelp(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews();
        mDeletableSymbol = false;
        mDeletableToggleOnly = true;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_toggle_deletable_help, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mDeleteButton = mRoot.findViewById(R.id.deleteButton);
        mDeleteBG = mRoot.findViewById(R.id.deleteBackground);
        mDeleteSpace = mRoot.findViewById(R.id.deleteSpace);
        mToggleButton = mRoot.findViewById(R.id.switchButton);
        mToggleFrame = mRoot.findViewById(R.id.switchButtonFrame);
        mDeleteAnimator = mRoot.findViewById(R.id.deleteAnimator);
        mMainLayout = mRoot.findViewById(R.id.mainButtonLayout);
        mToggleBG = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mToggleTextOn = mRoot.findViewById(R.id.switchTextOn);
        mToggleTextOff = mRoot.findViewById(R.id.switchTextOff);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        mView = mMainText;
        prepareDeleteBG();
        prepareDeleteSwipe();
    }

    /**
     * Inflates only the edit row and fills it with the current button text. No swipe listener is
     * installed, so mDeleteTotalWidth keeps any earlier value, and onEdit uses that value to size
     * mOkSpace.
     */
    private void initDeletableToggleEditButtonHelp(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews();
        mDeletableSymbol = false;
        mDeletableToggleOnly = true;
        mDeletableToggleSymbol = false;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_toggle_deletable_edit_help, this, true);
        mOkButton = mRoot.findViewById(R.id.okButton);
        mOkBG = mRoot.findViewById(R.id.okBackground);
        mOkAnimator = mRoot.findViewById(R.id.okAnimator);
        mOkSpace = mRoot.findViewById(R.id.okSpace);
        mOkEdit = mRoot.findViewById(R.id.okEdit);
        mOkEdit.setText(mButtonText);

        mView = mRoot;
        prepareOkBG();
    }

    /**
     * Builds the toggle-with-symbol layout, which combines image, sub text, three switches,
     * labels, a delete panel and a checkbox. mView is the main rectangle, so swipes are tracked
     * across the text and symbol area.
     */
    private void initDeletableToggleSymbolButton(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews();
        mDeletableSymbol = false;
        mDeletableToggleOnly = false;
        mDeletableToggleSymbol = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_toggle_symbol_deletable, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainRectangle = mRoot.findViewById(R.id.mainButtonRect);
        mMainGraphic = mRoot.findViewById(R.id.mainButtonGraphic);
        mMainGraphicRound = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mSubText = mRoot.findViewById(R.id.mainButtonSubText);
        mDeleteButton = mRoot.findViewById(R.id.deleteButton);
        mDeleteBG = mRoot.findViewById(R.id.deleteBackground);
        mDeleteSpace = mRoot.findViewById(R.id.deleteSpace);
        mToggleButton = mRoot.findViewById(R.id.switchButton);
        mToggleButton2 = mRoot.findViewById(R.id.switchButton2);
        mToggleButton3 = mRoot.findViewById(R.id.switchButton3);
        mToggleFrame = mRoot.findViewById(R.id.switchButtonFrame);
        mDeleteAnimator = mRoot.findViewById(R.id.deleteAnimator);
        mSymbolBG = mRoot.findViewById(R.id.mainButtonBackground);
        mToggleBG = mRoot.findViewById(R.id.switchButtonBackground);
        mPaddingBG = mRoot.findViewById(R.id.mainButtonPaddingLeft);
        mToggleTextOn = mRoot.findViewById(R.id.switchTextOn);
        mToggleTextOff = mRoot.findViewById(R.id.switchTextOff);
        mToggleTextAuto = mRoot.findViewById(R.id.switchTextAuto);
        mToggleTextOnActive = mRoot.findViewById(R.id.switchTextOnActive);
        mToggleTextOffActive = mRoot.findViewById(R.id.switchTextOffActive);
        mToggleTextAutoActive = mRoot.findViewById(R.id.switchTextAutoActive);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);
        mMainButtonDisplay = mRoot.findViewById(R.id.mainButtonDisplay);
        mMainCheckBox = mRoot.findViewById(R.id.mainButtonCheckbox);
        ImageView mMainCheckBoxBG = mRoot.findViewById(R.id.mainButtonCheckboxBG);
        mMainCheckBoxMark = mRoot.findViewById(R.id.mainButtonCheckboxMark);

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        if(mUseButtonGraphic){
            if(mUseGlide){
                if(mGraphicRound) {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
                else {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
            else{
                if(mGraphicRound){
                    mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    mMainGraphic.setVisibility(GONE);
                }
                else{
                    mMainGraphic.setImageDrawable(ButtonGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
        }
        else{
            mMainGraphic.setVisibility(GONE);
            mMainGraphicRound.setVisibility(GONE);
        }
        // mMainCheckBox and mMainCheckBoxMark are looked up only in this routine, so
        // enableRadioButton and checkRadioButton affect nothing until this layout has been built
        // once.
        mView = mMainRectangle;
        prepareDeleteBG();
        prepareDeleteSwipe();
    }

    /**
     * Help form of the toggle-with-symbol layout. Like the toggle help, it looks up only the first
     * switch and the on/off labels.
     */
    private void initDeletableToggleSymbolButtonHelp(Drawable ButtonGraphic){
        if (mRoot != null) removeAllViews();
        mDeletableSymbol = false;
        mDeletableToggleOnly = false;
        mDeletableToggleSymbol = true;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.button_v3_toggle_symbol_deletable_help, this, true);
        mMainButton = mRoot.findViewById(R.id.mainButton);
        mMainRectangle = mRoot.findViewById(R.id.mainButtonRect);
        mMainGraphic = mRoot.findViewById(R.id.mainButtonGraphic);
        mMainGraphicRound = mRoot.findViewById(R.id.mainButtonGraphicRound);
        mMainText = mRoot.findViewById(R.id.mainButtonText);
        mSubText = mRoot.findViewById(R.id.mainButtonSubText);
        mDeleteButton = mRoot.findViewById(R.id.deleteButton);
        mDeleteBG = mRoot.findViewById(R.id.deleteBackground);
        mDeleteSpace = mRoot.findViewById(R.id.deleteSpace);
        mToggleButton = mRoot.findViewById(R.id.switchButton);
        mToggleFrame = mRoot.findViewById(R.id.switchButtonFrame);
        mDeleteAnimator = mRoot.findViewById(R.id.deleteAnimator);
        mSymbolBG = mRoot.findViewById(R.id.mainButtonBackground);
        mToggleBG = mRoot.findViewById(R.id.switchButtonBackground);
        mPaddingBG = mRoot.findViewById(R.id.mainButtonPaddingLeft);
        mToggleTextOn = mRoot.findViewById(R.id.switchTextOn);
        mToggleTextOff = mRoot.findViewById(R.id.switchTextOff);
        mLeftBar = mRoot.findViewById(R.id.LeftBar);

        setTextCapital(mAllCaps);
        mMainText.setText(mButtonText);
        if(mUseButtonGraphic){
            if(mUseGlide){
                if(mGraphicRound) {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
                else {
                    GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
            else{
                if(mGraphicRound){
                    mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    mMainGraphic.setVisibility(GONE);
                }
                else{
                    mMainGraphic.setImageDrawable(ButtonGraphic);
                    mMainGraphicRound.setVisibility(GONE);
                }
            }
        }
        else{
            mMainGraphic.setVisibility(GONE);
            mMainGraphicRound.setVisibility(GONE);
        }
        mView = mMainRectangle;
        prepareDeleteBG();
        prepareDeleteSwipe();
    }

    /**
     * For the help layouts: reduced mode hides the delete panel and its help box, swaps the main
     * help text for the reduced string, and shows an optional spacer, which is null-checked
     * because a layout may not contain it. The deletable symbol branch changes nothing.
     */
    public void setReduced(boolean isReduced){
        if(mDeletableSymbol){
            //Not yet defined
        }
        else if(mDeletableToggleOnly){
            if(isReduced){
                mDeleteAnimator.setVisibility(View.GONE);
                TextView helpWindowMain = mRoot.findViewById(R.id.GroupButtonHelpMain);
                LinearLayout helpWindowDelete = mRoot.findViewById(R.id.GroupButtonHelpDelete);
                helpWindowDelete.setVisibility(View.GONE);
                helpWindowMain.setText(mContext.getString(R.string.neo_help_groups_main_reduced));
                mDeleteSpace.setVisibility(View.GONE);
                    Space helpSpacer = mRoot.findViewById(R.id.GroupButtonHelpSpacer);
                    if(helpSpacer != null) helpSpacer.setVisibility(View.VISIBLE);
            }
            else{
                mDeleteAnimator.setVisibility(View.VISIBLE);
                TextView helpWindowMain = mRoot.findViewById(R.id.GroupButtonHelpMain);
                LinearLayout helpWindowDelete = mRoot.findViewById(R.id.GroupButtonHelpDelete);
                helpWindowDelete.setVisibility(View.VISIBLE);
                helpWindowMain.setText(mContext.getString(R.string.neo_help_groups_main));
                mDeleteSpace.setVisibility(View.VISIBLE);
                    Space helpSpacer = mRoot.findViewById(R.id.GroupButtonHelpSpacer);
                    if(helpSpacer != null) helpSpacer.setVisibility(View.GONE);
                }
        }
        else if(mDeletableToggleSymbol){
            if(isReduced) {
                mDeleteAnimator.setVisibility(View.GONE);
                TextView helpWindowMain = mRoot.findViewById(R.id.NodeButtonHelpMain);
                LinearLayout helpWindowDelete = mRoot.findViewById(R.id.NodeButtonHelpDelete);
                helpWindowDelete.setVisibility(View.GONE);
                helpWindowMain.setText(mContext.getString(R.string.neo_help_nodes_main_reduced));
                mDeleteSpace.setVisibility(View.GONE);
                Space helpSpacer = mRoot.findViewById(R.id.NodeButtonHelpSpacer);
                if(helpSpacer != null) helpSpacer.setVisibility(View.VISIBLE);
            }
            else{
                mDeleteAnimator.setVisibility(View.VISIBLE);
                TextView helpWindowMain = mRoot.findViewById(R.id.NodeButtonHelpMain);
                LinearLayout helpWindowDelete = mRoot.findViewById(R.id.NodeButtonHelpDelete);
                helpWindowDelete.setVisibility(View.VISIBLE);
                helpWindowMain.setText(mContext.getString(R.string.neo_help_nodes_main));
                mDeleteSpace.setVisibility(View.VISIBLE);
                Space helpSpacer = mRoot.findViewById(R.id.NodeButtonHelpSpacer);
                    if(helpSpacer != null) helpSpacer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Draws the ok panel's background with HelpGreen (the paint named white carries that colour).
     * The width is half a symbol plus the spacer's extra over one symbol, and the height is one
     * symbol. For example, with symbol_size 48 px and delete_spacer 120 px: end 24, back 72, width
     * 96, height 48, half 24.
     */
    private void prepareOkBG() {
        int mSize = (int) getResources().getDimension(R.dimen.symbol_size);
        int mSpacerWidth = (int) getResources().getDimension(R.dimen.delete_spacer);
        int mEndSlantWidth = mSize / 2;
        int mBackSlantWidth = mSpacerWidth - mSize;
        int mBackSlantStart = mEndSlantWidth + mBackSlantWidth;
        int mHeight = mSize;
        int mHalfHeight = mHeight / 2;

        // filled rectangle with a circular cut-out on the left side
        Bitmap bitmap = Bitmap.createBitmap(mBackSlantStart, mHeight, Bitmap.Config.ARGB_8888);
        Canvas temp = new Canvas(bitmap);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(getResources().getColor(R.color.HelpGreen));
        Paint transparent = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparent.setColor(getResources().getColor(android.R.color.transparent));
        transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        temp.drawRect(0, 0, temp.getWidth(), temp.getHeight(), white);
        // The cleared circle is centred on the left edge at mid-height, and its radius equals the
        // bitmap width. It reaches the right edge at mid-height, so the only pixels that keep the
        // colour are near the right-hand corners, where the distance exceeds the radius: sqrt(96²
        // + 24²) ≈ 99 is greater than 96.
        temp.drawCircle(0, mHalfHeight, mBackSlantStart, transparent);
        temp.drawBitmap(bitmap, 0, 0, new Paint());
        mOkBG.setImageBitmap(bitmap);
    }

    /**
     * Same geometry as prepareOkBG, but filled with warning_red and placed in mDeleteBG behind the
     * delete button.
     */
    private void prepareDeleteBG(){
        int mSize = (int) getResources().getDimension(R.dimen.symbol_size);
        int mSpacerWidth = (int) getResources().getDimension(R.dimen.delete_spacer);
        int mEndSlantWidth = mSize / 2;
        int mBackSlantWidth = mSpacerWidth - mSize;
        int mBackSlantStart = mEndSlantWidth + mBackSlantWidth;
        int mHeight = mSize;
        int mHalfHeight = mHeight / 2;

        // filled rectangle with a circular cut-out on the left side
        Bitmap bitmap = Bitmap.createBitmap(mBackSlantStart, mHeight, Bitmap.Config.ARGB_8888);
        Canvas temp = new Canvas(bitmap);
        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(getResources().getColor(R.color.warning_red));
        Paint transparent = new Paint(Paint.ANTI_ALIAS_FLAG);
        transparent.setColor(getResources().getColor(android.R.color.transparent));
        transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        temp.drawRect(0, 0, temp.getWidth(), temp.getHeight(), white);
        temp.drawCircle(0, mHalfHeight, mBackSlantStart, transparent);
        temp.drawBitmap(bitmap, 0, 0, new Paint());
        mDeleteBG.setImageBitmap(bitmap);
    }

    /**
     * Sizes the delete panel and installs the swipe listener on mView. mDeleteTotalWidth is the
     * full spacer and mDeleteSpaceWidth is what remains after one symbol, for example 120 − 48 =
     * 72 px. The fade during a drag runs over those 72 px.
     */
    private void prepareDeleteSwipe(){
        mDeleteTotalWidth = (int) mContext.getResources().getDimension(R.dimen.delete_spacer);
        mDeleteSpaceWidth = mDeleteTotalWidth - ((int) mContext.getResources().getDimension(R.dimen.symbol_size));
        ViewConfiguration vc = ViewConfiguration.get(mView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed is multiplied by 16, so only a quick flick counts as
        // a fling; slower releases are judged by distance.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity =  vc.getScaledMaximumFlingVelocity();

        mView.setOnTouchListener(new OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Moves the event's view-relative x by the current drag amount. The swipe math
                // below uses getRawX and getRawY.
                motionEvent.offsetLocation(mTranslationX, 0);

                switch (motionEvent.getAction()) {
                    // Returning true keeps the rest of the gesture coming to this listener instead
                    // of the button's own onTouchEvent. That is why the tap path calls callOnClick
                    // itself and long press relies on LongPressRunner.
                    case MotionEvent.ACTION_DOWN: {
                        setViewPressed(true);
                        mDownX = motionEvent.getRawX();
                        mDownY = motionEvent.getRawY();
                        mTracker = VelocityTracker.obtain();
                        mTracker.addMovement(motionEvent);
                        // Posted only when setLongClick has been called. UP and CANCEL remove it
                        // unless it has already fired.
                        if(mLongClickable) mHandler.postDelayed(LongPressRunner, ViewConfiguration.getLongPressTimeout()); //without a longTouch HandlerPost is not needed for the moment
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        setViewPressed(false);
                        // A CANCEL with no tracker comes after a finished gesture or after a long
                        // press, so there is nothing to reset.
                        if (mTracker == null) return false;
                        if(mLongClickable){
                            // After a long press the flag is consumed and the method returns
                            // before the reset below, so mTracker and the drag values are left for
                            // the next ACTION_DOWN to overwrite.
                            if(mLongPress){
                                mLongPress = false;
                                return false;
                            }
                            mHandler.removeCallbacks(LongPressRunner);
                        }

                        mTracker.recycle();
                        mTracker = null;
                        mTranslationX = 0;
                        mDownX = 0;
                        mDownY = 0;
                        mSwiping = false;
                        // A cancelled drag snaps the panel back to its committed state: open if
                        // mDeleting, closed otherwise. This also calls the SlideListener.
                        if(!mDisableSlide){
                            if (mDeleting) onDelete();
                            else offDelete();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // An UP with no tracker only restores the released look.
                        if (mTracker == null) {
                            setViewPressed(false);
                            return false;
                        }
                        if(mLongClickable){
                            // The long-click listener has already run, so the tap click is
                            // suppressed and the tracker released.
                            if(mLongPress){
                                mLongPress = false;
                                setViewPressed(false);
                                mTracker.recycle();
                                mTracker = null;
                                return false;
                            }
                            mHandler.removeCallbacks(LongPressRunner);
                        }
                        // A gesture that never passed the swipe test counts as a tap. Because this
                        // listener consumed ACTION_DOWN, the click has to be fired by hand on
                        // mView, which runs the listener from setMainClick.
                        if(!mSwiping){
                            setViewPressed(false);
                            mTracker.recycle();
                            mTracker = null;
                            mView.callOnClick();
                            return false;
                        }
                        setViewPressed(false);

                        float deltaX = motionEvent.getRawX() - mDownX;
                        mTracker.addMovement(motionEvent);
                        // Units of 1000 give velocities in pixels per second, the same unit as the
                        // ViewConfiguration fling limits.
                        mTracker.computeCurrentVelocity(1000);
                        float velocityX = mTracker.getXVelocity();
                        float absVelocityX = Math.abs(velocityX);
                        float absVelocityY = Math.abs(mTracker.getYVelocity());
                        boolean dismiss = false;
                        boolean dismiss_right = false;
                        // A drag longer than the whole panel decides by its sign: left opens,
                        // right closes. With a 120 px panel, deltaX −130 leads to onDelete and
                        // +130 leads to offDelete.
                        if (Math.abs(deltaX) > mDeleteTotalWidth) {
                            if(deltaX < 0) dismiss = true;
                            else dismiss_right = true;
                        } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY <
                                absVelocityX && velocityX < 0 == deltaX < 0) {
                            if(mTracker.getXVelocity() < 0) dismiss = true;
                            else dismiss_right = true;
                        }

                        mTracker.recycle();
                        mTracker = null;
                        mTranslationX = 0;
                        mDownX = 0;
                        mDownY = 0;
                        // mSwiping is true here because taps returned above, so a swipe that is
                        // neither long enough nor fast enough snaps back to the state held in
                        // mDeleting.
                        if(!mDisableSlide){
                            if(dismiss) onDelete();
                            else if(dismiss_right) offDelete();
                            else if(mSwiping) {
                                if (mDeleting) onDelete();
                                else offDelete();
                            }
                        }
                        mSwiping = false;
                        return false;
                    }
                    // A move becomes a swipe when the horizontal distance exceeds the touch slop
                    // and the vertical distance is less than half of it. With a slop of 16, dx −30
                    // with dy 10 qualifies, but dy 20 does not, because 20 is not below 15.
                    case MotionEvent.ACTION_MOVE: {
                        if (mTracker == null) return false;
                        mTracker.addMovement(motionEvent);
                        float deltaX = motionEvent.getRawX() - mDownX;
                        float deltaY = motionEvent.getRawY() - mDownY;
                        // This block runs on every qualifying move, not only the first, so the
                        // direction can change mid-gesture and the panel parts are shown again
                        // each time.
                        if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                            mSwiping = true;
                            mSwipingLeft = (deltaX < 0);
                            // Stops a scrolling parent such as a list from taking over the gesture
                            // once it is known to be horizontal.
                            mView.getParent().requestDisallowInterceptTouchEvent(true);
                            if(!mDisableSlide){
                                mDeleteBG.setVisibility(VISIBLE);
                                mDeleteSpace.setVisibility(VISIBLE);
                                mDeleteButton.setVisibility(VISIBLE);
                            }
                            // Sends the view a CANCEL copy so its own pressed and click state is
                            // dropped while this listener handles the swipe. The pointer index is
                            // packed into the action bits as MotionEvent expects.
                            MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                    (motionEvent.getActionIndex()
                                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                            v.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }
                        if (mSwiping && !mDisableSlide) {
                            mTranslationX = deltaX;
                            // The panel is open. Dragging right closes it: the panel slides right
                            // by the drag, the spacer narrows, and the panel fades over the last
                            // mDeleteSpaceWidth pixels. With total 120 and space 72, dx +80 gives
                            // translation 80, width 40 and alpha 40/72 ≈ 0.56. Dragging left keeps
                            // it fully open.
                            if(mDeleting) {
                                int  mCurrentWidth = mDeleteTotalWidth,
                                        mCurrentTranslation = 0;
                                float mCurrentAlpha = 1.0f;
                                if(!mSwipingLeft){
                                    if(((int) Math.abs(deltaX)) < mDeleteTotalWidth) {
                                        if((mDeleteTotalWidth - (int) Math.abs(deltaX)) < mDeleteSpaceWidth){
                                            mCurrentAlpha = (float) (mDeleteTotalWidth - Math.abs(deltaX)) / (float) mDeleteSpaceWidth;
                                        }
                                    }
                                    else mCurrentAlpha = 0.0f;
                                    mCurrentWidth = Math.max(0, (mDeleteTotalWidth - (int) Math.abs(deltaX)));
                                    mCurrentTranslation = Math.min((int) Math.abs(deltaX), mDeleteTotalWidth);
                                }
                                mDeleteAnimator.setTranslationX(mCurrentTranslation);
                                mDeleteAnimator.setAlpha(mCurrentAlpha);
                                mDeleteSpace.setLayoutParams(new LinearLayout.LayoutParams(mCurrentWidth, 1));
                            }
                            else{
                                // The panel is closed. Dragging left opens it: rightward movement
                                // is clamped to 0, the panel fades in over the first
                                // mDeleteSpaceWidth pixels, the spacer widens and the slide-in
                                // offset shrinks. With total 120 and space 72, dx −36 gives alpha
                                // 0.5, width 36 and translation 84. Dragging right keeps it
                                // hidden.
                                int  mCurrentWidth = 0,
                                        mCurrentTranslation = mDeleteTotalWidth;
                                float mCurrentAlpha = 0.0f;
                                if(mSwipingLeft){
                                    deltaX =  deltaX < 0 ? deltaX : 0;
                                    if(((int) Math.abs(deltaX)) < mDeleteSpaceWidth){
                                        mCurrentAlpha = Math.abs(deltaX) / (float) mDeleteSpaceWidth;
                                    }
                                    else{
                                        mCurrentAlpha = 1.0f;
                                    }
                                    mCurrentWidth = Math.min(mDeleteTotalWidth, (int) Math.abs(deltaX));
                                    mCurrentTranslation = Math.max(0, mDeleteTotalWidth - (int) Math.abs(deltaX));
                                }
                                mDeleteAnimator.setTranslationX(mCurrentTranslation);
                                mDeleteAnimator.setAlpha(mCurrentAlpha);
                                mDeleteSpace.setLayoutParams(new LinearLayout.LayoutParams(mCurrentWidth, 1));
                            }
                            // Moves are consumed so the view and its parent do not act on them
                            // while this listener tracks the drag.
                            return true;
                        }
                        return true;
                    }
                }
                // Reached by CANCEL after its reset and by actions not handled above, such as
                // secondary pointers.
                return false;
            }
        });
    }

    /**
     * Commits the open state. The panel returns to rest position and full width, its parts are
     * shown, the toggle-with-symbol variant switches to the filled look, and the SlideListener
     * hears true with this button's position.
     */
    public void onDelete(){
        mDeleting = true;
        mDeleteAnimator.setTranslationX(0);
        mDeleteAnimator.setAlpha(1.0f);
        mDeleteSpace.setLayoutParams(new LinearLayout.LayoutParams(mDeleteTotalWidth, 1));

        mDeleteBG.setVisibility(VISIBLE);
        mDeleteSpace.setVisibility(VISIBLE);
        mDeleteButton.setVisibility(VISIBLE);
        if (mDeletableToggleSymbol) toggleBackground(true);
        if(mSlideListener != null) mSlideListener.slideChanged(true, mSlidePosition);
    }

    /**
     * Commits the closed state. The spacer gets its full width back even though it is hidden, so
     * the next open starts from the right size. The toggle-with-symbol variant returns to the
     * transparent look, and the listener hears false.
     */
    public void offDelete(){
        mDeleting = false;
        mDeleteAnimator.setTranslationX(0);
        mDeleteAnimator.setAlpha(1.0f);
        mDeleteSpace.setLayoutParams(new LinearLayout.LayoutParams(mDeleteTotalWidth, 1));
        mDeleteBG.setVisibility(GONE);
        mDeleteSpace.setVisibility(GONE);
        mDeleteButton.setVisibility(GONE);
        if (mDeletableToggleSymbol) toggleBackground(false);
        if(mSlideListener != null)  mSlideListener.slideChanged(false, mSlidePosition);
    }

    /**
     * Sets the same visuals as onDelete or offDelete but without calling the SlideListener.
     */
    public void setDeleteState(boolean visible){
        mDeleting = visible;
        mDeleteAnimator.setTranslationX(0);
        mDeleteAnimator.setAlpha(1.0f);
        mDeleteSpace.setLayoutParams(new LinearLayout.LayoutParams(mDeleteTotalWidth, 1));
        if(visible){
            mDeleteBG.setVisibility(VISIBLE);
            mDeleteSpace.setVisibility(VISIBLE);
            mDeleteButton.setVisibility(VISIBLE);
        }
        else {
            mDeleteBG.setVisibility(GONE);
            mDeleteSpace.setVisibility(GONE);
            mDeleteButton.setVisibility(GONE);
        }
        if (mDeletableToggleSymbol) toggleBackground(visible);
    }

    /**
     * In the deletable variants a tap reaches this listener through mView.callOnClick in the swipe
     * handler. In the symbol variants it is the button's normal click.
     */
    public void setMainClick(View.OnClickListener listener){
        mView.setOnClickListener(listener);
    }

    public void setMainTag(Object tag){
        mView.setTag(tag);
    }

    public Object getMainTag(){
        return mView.getTag();
    }

    public void setMenuTag(Object tag){
        if(mMenuButton != null) mMenuButton.setTag(tag);
    }

    public void setMenuClick(View.OnClickListener listener){
        // mMenuButton is looked up only by the deletable symbol layouts.
        mMenuButton.setOnClickListener(listener);
    }

    /**
     * Besides registering the listener, this makes ACTION_DOWN post LongPressRunner, which is how
     * long presses are detected once the swipe listener consumes the gesture.
     */
    public void setLongClick(View.OnLongClickListener listener){
        mLongClickable = true;
        mView.setOnLongClickListener(listener);
    }

    /**
     * The wrapper forwards clicks only while mDeleting is true, so a tap on the delete button
     * while the panel is closing or closed does nothing.
     */
    public void setDeleteClick(View.OnClickListener listener){
        if(mDeletableSymbol || mDeletableToggleOnly || mDeletableToggleSymbol){
            mDeleteClick = listener;
            mDeleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDeleting) mDeleteClick.onClick(v);
                }});
        }
    }

    /**
     * The position is passed back unchanged in every slideChanged call from onDelete and
     * offDelete.
     */
    public void setSlideListener(SlideListener listener, int position){
        mSlidePosition = position;
        this.mSlideListener = listener;
    }


    /**
     * The position is passed back with each text change reported by the edit field's watcher.
     */
    public void setTextListener(TextListener listener, int position){
        mTextPosition = position;
        this.mTextListener = listener;
    }

    public void setDeleteTag(Object tag){
        if(mDeletableSymbol || mDeletableToggleOnly || mDeletableToggleSymbol){
           mDeleteButton.setTag(tag);
        }
    }

    /**
     * Clicking anywhere on the toggle frame flips the first switch, which in turn fires the given
     * listener.
     */
    public void setToggleClick(CompoundButton.OnCheckedChangeListener listener){
        if(mDeletableToggleOnly || mDeletableToggleSymbol){
            mToggleButton.setOnCheckedChangeListener(listener);
            mToggleFrame.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    mToggleButton.toggle();
                }});
        }
    }

    /**
     * Installs label-only listeners for the three-position toggle; no runnables are stored, and
     * every active label is made unclickable. The first switch moves between Off and On, the
     * second between Off and Auto, and the third between Auto and On. Each listener marks its
     * current end as active and the other labels as plain.
     */
    public void setDisabledTriToggle(){
        if(mDeletableToggleOnly || mDeletableToggleSymbol){
            mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked){
                        mToggleTextOff.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setVisibility(VISIBLE);
                        mToggleTextOn.setVisibility(VISIBLE);
                        mToggleTextOnActive.setVisibility(INVISIBLE);
                    }
                    else{
                        mToggleTextOff.setVisibility(VISIBLE);
                        mToggleTextOffActive.setVisibility(INVISIBLE);
                        mToggleTextOn.setVisibility(INVISIBLE);
                        mToggleTextOnActive.setVisibility(VISIBLE);
                    }
                    mToggleTextAuto.setVisibility(VISIBLE);
                    mToggleTextAutoActive.setVisibility(INVISIBLE);
                    mToggleTextOffActive.setClickable(false);
                    mToggleTextAutoActive.setClickable(false);
                    mToggleTextOnActive.setClickable(false);
                }
            });
            mToggleButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
               @Override
               public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   if(!isChecked){
                       mToggleTextOff.setVisibility(INVISIBLE);
                       mToggleTextOffActive.setVisibility(VISIBLE);
                       mToggleTextAuto.setVisibility(VISIBLE);
                       mToggleTextAutoActive.setVisibility(INVISIBLE);
                   }
                   else{
                       mToggleTextOff.setVisibility(VISIBLE);
                       mToggleTextOffActive.setVisibility(INVISIBLE);
                       mToggleTextAuto.setVisibility(INVISIBLE);
                       mToggleTextAutoActive.setVisibility(VISIBLE);
                   }
                   mToggleTextOn.setVisibility(VISIBLE);
                   mToggleTextOnActive.setVisibility(INVISIBLE);
                   mToggleTextOffActive.setClickable(false);
                   mToggleTextAutoActive.setClickable(false);
                   mToggleTextOnActive.setClickable(false);
               }
            });
            mToggleButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked){
                        mToggleTextOn.setVisibility(VISIBLE);
                        mToggleTextOnActive.setVisibility(INVISIBLE);
                        mToggleTextAuto.setVisibility(INVISIBLE);
                        mToggleTextAutoActive.setVisibility(VISIBLE);
                    }
                    else{
                        mToggleTextOn.setVisibility(INVISIBLE);
                        mToggleTextOnActive.setVisibility(VISIBLE);
                        mToggleTextAuto.setVisibility(VISIBLE);
                        mToggleTextAutoActive.setVisibility(INVISIBLE);
                    }
                    mToggleTextOff.setVisibility(VISIBLE);
                    mToggleTextOffActive.setVisibility(INVISIBLE);
                    mToggleTextOffActive.setClickable(false);
                    mToggleTextAutoActive.setClickable(false);
                    mToggleTextOnActive.setClickable(false);
                }
            });
        }
    }

    /**
     * Same label bookkeeping as setDisabledTriToggle, but the active label becomes clickable, and
     * tapping a plain label moves the toggle through setTriToggle with doRun true. Off maps to 0,
     * Auto to 1 and On to 2.
     */
    public void setTriToggleClick(final Runnable pos1runner, final Runnable pos2runner, final Runnable pos3runner){
        if(mDeletableToggleOnly || mDeletableToggleSymbol){
            mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked){
                        mToggleTextOff.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setVisibility(VISIBLE);
                        mToggleTextOn.setVisibility(VISIBLE);
                        mToggleTextOnActive.setVisibility(INVISIBLE);
                        mToggleTextAuto.setVisibility(VISIBLE);
                        mToggleTextAutoActive.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setClickable(true);
                        mToggleTextAutoActive.setClickable(false);
                        mToggleTextOnActive.setClickable(false);
                    }
                    else{
                        mToggleTextOff.setVisibility(VISIBLE);
                        mToggleTextOffActive.setVisibility(INVISIBLE);
                        mToggleTextOn.setVisibility(INVISIBLE);
                        mToggleTextOnActive.setVisibility(VISIBLE);
                        mToggleTextAuto.setVisibility(VISIBLE);
                        mToggleTextAutoActive.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setClickable(false);
                        mToggleTextAutoActive.setClickable(false);
                        mToggleTextOnActive.setClickable(true);
                    }
                }
            });
            mToggleButton2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked){
                        mToggleTextOff.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setVisibility(VISIBLE);
                        mToggleTextOn.setVisibility(VISIBLE);
                        mToggleTextOnActive.setVisibility(INVISIBLE);
                        mToggleTextAuto.setVisibility(VISIBLE);
                        mToggleTextAutoActive.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setClickable(true);
                        mToggleTextAutoActive.setClickable(false);
                        mToggleTextOnActive.setClickable(false);
                    }
                    else{
                        mToggleTextOff.setVisibility(VISIBLE);
                        mToggleTextOffActive.setVisibility(INVISIBLE);
                        mToggleTextOn.setVisibility(VISIBLE);
                        mToggleTextOnActive.setVisibility(INVISIBLE);
                        mToggleTextAuto.setVisibility(INVISIBLE);
                        mToggleTextAutoActive.setVisibility(VISIBLE);
                        mToggleTextOffActive.setClickable(false);
                        mToggleTextAutoActive.setClickable(true);
                        mToggleTextOnActive.setClickable(false);
                    }
                }
            });
            mToggleButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(!isChecked){
                        mToggleTextOff.setVisibility(VISIBLE);
                        mToggleTextOffActive.setVisibility(INVISIBLE);
                        mToggleTextOn.setVisibility(VISIBLE);
                        mToggleTextOnActive.setVisibility(INVISIBLE);
                        mToggleTextAuto.setVisibility(INVISIBLE);
                        mToggleTextAutoActive.setVisibility(VISIBLE);
                        mToggleTextOffActive.setClickable(false);
                        mToggleTextAutoActive.setClickable(true);
                        mToggleTextOnActive.setClickable(false);
                    }
                    else{
                        mToggleTextOff.setVisibility(VISIBLE);
                        mToggleTextOffActive.setVisibility(INVISIBLE);
                        mToggleTextOn.setVisibility(INVISIBLE);
                        mToggleTextOnActive.setVisibility(VISIBLE);
                        mToggleTextAuto.setVisibility(VISIBLE);
                        mToggleTextAutoActive.setVisibility(INVISIBLE);
                        mToggleTextOffActive.setClickable(false);
                        mToggleTextAutoActive.setClickable(false);
                        mToggleTextOnActive.setClickable(true);
                    }
                }
            });
            this.mToggleTextOff.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriToggle(0, true);
                }
            });
            this.mToggleTextOn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriToggle(2, true);
                }
            });
            this.mToggleTextAuto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTriToggle(1, true);
                }
            });
            // The runnables are tied to target positions: runnable 1 runs on reaching 0, runnable
            // 2 on reaching 1, and runnable 3 on reaching 2.
            mToggleButtonRunnable1 = pos1runner;
            mToggleButtonRunnable2 = pos2runner;
            mToggleButtonRunnable3 = pos3runner;
        }
    }

    public void setToggleTag(Object tag){
        if(mDeletableToggleOnly || mDeletableToggleSymbol){
            mToggleButton.setTag(tag);
        }
    }

    /**
     * Has an effect only in the toggle-only layout, where the first switch is the plain on/off
     * control.
     */
    public void setToggle(boolean value){
        if(mDeletableToggleOnly){
            mToggleButton.setChecked(value);
        }
    }
    /**
     * mTogglePosition holds the current position of the three-position toggle. The visibility
     * flags name the switch currently showing its thumb, and setThumb and toggleBackground restyle
     * only that one.
     */
    private int mTogglePosition = 0; //0 off, 1 auto, 2 on
    private boolean mToggleThumbVisible = true, mToggle2Visible = false, mToggle3Visible = false;
    public Runnable mToggleButtonRunnable1, mToggleButtonRunnable2, mToggleButtonRunnable3;
    /**
     * Moves the toggle between positions by showing the switch that spans the old and new ends and
     * checking it from the old side to the new. The checked-change listeners update the labels,
     * and setThumb styles the newly visible thumb. For example, going from 0 to 1 hides the first
     * switch's thumb, shows the second unchecked (Off) and then checks it (Auto). A move to the
     * current position changes nothing and runs nothing.
     */
    public void setTriToggle(int position, boolean doRun){
        // Callers pass 0, 1 or 2. Any other value is still stored at the end, and the next call
        // then takes the final branch as if the toggle were at 2.
        if(mDeletableToggleOnly || mDeletableToggleSymbol) {
            if(mTogglePosition == 0){
                if(position == 1){
                    mToggleThumbVisible = false;
                    mToggle2Visible = true;
                    // Setting the opposite state first guarantees that the following
                    // setChecked(true) is a real change, so the listener fires and the thumb
                    // animates from the old end.
                    mToggleButton2.setChecked(false);
                    setThumb(mThumbYellow);
                    mToggleButton2.setVisibility(VISIBLE);
                    mToggleButton.setThumbDrawable(null);
                    mToggleButton.invalidate();
                    mToggleButton2.setChecked(true);
                    // When doRun is true, the runnable for the new position must have been set
                    // through setTriToggleClick.
                    if(doRun) mToggleButtonRunnable2.run();
                }
                else if(position == 2){
                    mToggleThumbVisible = true;
                    mToggle2Visible = false;
                    mToggleButton.setChecked(false);
                    setThumb(mThumbYellow);
                    mToggleButton2.setVisibility(INVISIBLE);
                    mToggleButton.setChecked(true);
                    if(doRun) mToggleButtonRunnable3.run();
                }
            }
            else if(mTogglePosition == 1){
                if(position == 0){
                    mToggle2Visible = true;
                    mToggle3Visible = false;
                    mToggleButton2.setChecked(true);
                    setThumb(mThumbYellow);
                    mToggleButton2.setVisibility(VISIBLE);
                    mToggleButton3.setVisibility(INVISIBLE);
                    mToggleButton2.setChecked(false);
                    if(doRun) mToggleButtonRunnable1.run();
                }
                else if(position == 2){
                    mToggle3Visible = true;
                    mToggle2Visible = false;
                    mToggleButton3.setChecked(false);
                    setThumb(mThumbYellow);
                    mToggleButton3.setVisibility(VISIBLE);
                    mToggleButton2.setVisibility(INVISIBLE);
                    mToggleButton3.setChecked(true);
                    if(doRun) mToggleButtonRunnable3.run();
                }
            }
            else{
                if(position == 0){
                    mToggleThumbVisible = true;
                    mToggle3Visible = false;
                    mToggleButton.setChecked(true);
                    setThumb(mThumbYellow);
                    mToggleButton3.setVisibility(INVISIBLE);
                    mToggleButton.setChecked(false);
                    if(doRun) mToggleButtonRunnable1.run();
                }
                else if(position == 1){
                    mToggleThumbVisible = false;
                    mToggle3Visible = true;
                    mToggleButton3.setChecked(true);
                    setThumb(mThumbYellow);
                    mToggleButton3.setVisibility(VISIBLE);
                    mToggleButton.setThumbDrawable(null);
                    mToggleButton.invalidate();
                    mToggleButton3.setChecked(false);
                    if(doRun) mToggleButtonRunnable2.run();
                }
            }
            mTogglePosition = position;
        }
    }

    /**
     * mButtonText is updated too, so a later re-initialisation shows the new text.
     */
    public void setText(String text){
        this.mButtonText = text;
        mMainText.setText(mButtonText);
    }

    public void setToggleText(boolean enabled){
        if(enabled){
            mToggleTextOff.setVisibility(GONE);
            mToggleTextOn.setVisibility(VISIBLE);
        }
        else{
            mToggleTextOn.setVisibility(GONE);
            mToggleTextOff.setVisibility(VISIBLE);
        }
    }

    /**
     * Only records the address and enables setGraphicActive; nothing is loaded here.
     */
    public void setGraphicUri(String uri){
        mButtongraphicUri = uri;
        mUseButtonGraphicUri = true;
    }

    /**
     * Has an effect only after setGraphicUri. Turning it on loads the drawable into the view that
     * the round and Glide flags select. Turning it off clears that view: through Glide, which
     * always targets mMainGraphic, or by setting a null drawable.
     */
    public void setGraphicActive(boolean on, Drawable ButtonGraphic){
        if(mUseButtonGraphicUri){
            mGraphicActive = on;
            if(mGraphicActive){
                if(mUseGlide){
                    if(mGraphicRound) GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                    else GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                }
                else {
                    if(mGraphicRound) mMainGraphicRound.setImageDrawable(ButtonGraphic);
                    else mMainGraphic.setImageDrawable(ButtonGraphic);
                }
            }
            else{
                if(mUseGlide){
                    if(mGraphicRound) GlideApp.with(mWithActivity).clear(mMainGraphic);
                    else GlideApp.with(mWithActivity).clear(mMainGraphic);
                }
                else{
                   if(mGraphicRound) mMainGraphicRound.setImageDrawable(null);
                   else mMainGraphic.setImageDrawable(null);
                }
            }
        }
    }

    /**
     * The toggle-only layout has no image views, so it is skipped. Otherwise the graphic is loaded
     * into the view picked by the round and Glide flags, as in the init routines, and that view is
     * made visible.
     */
    public void setGraphic(boolean enabled, Drawable ButtonGraphic){
        if(!mDeletableToggleOnly){
            mUseButtonGraphic = enabled;
            if(mUseButtonGraphic){
                if(mUseGlide){
                    if(mGraphicRound) {
                        GlideApp.with(mWithActivity).load(ButtonGraphic).circleCrop().into(mMainGraphic);
                        mMainGraphicRound.setVisibility(GONE);
                        mMainGraphic.setVisibility(VISIBLE);
                    }
                    else {
                        GlideApp.with(mWithActivity).load(ButtonGraphic).into(mMainGraphic);
                        mMainGraphicRound.setVisibility(GONE);
                        mMainGraphic.setVisibility(VISIBLE);
                    }
                }
                else {
                    if(mGraphicRound){
                        mMainGraphicRound.setImageDrawable(ButtonGraphic);
                        mMainGraphic.setVisibility(GONE);
                        mMainGraphicRound.setVisibility(VISIBLE);
                    }
                    else{
                        mMainGraphic.setImageDrawable(ButtonGraphic);
                        mMainGraphicRound.setVisibility(GONE);
                        mMainGraphic.setVisibility(VISIBLE);
                    }
                }
            }
            else{
                mMainGraphic.setVisibility(GONE);
                mMainGraphicRound.setVisibility(GONE);
            }
        }
    }

    /**
     * Without Glide, the current drawable moves between the two image views. With Glide,
     * mMainGraphic is cleared rather than moved, so the image has to be loaded again, for example
     * through setGraphic, to appear in the new shape.
     */
    public void setGraphicRound(boolean isRound){
        mGraphicRound = isRound;
        if(mUseGlide){
            if(mGraphicRound) {
                GlideApp.with(mWithActivity).clear(mMainGraphic);
                mMainGraphic.setVisibility(GONE);
                mMainGraphicRound.setVisibility(VISIBLE);
            }
            else {
                GlideApp.with(mWithActivity).clear(mMainGraphic);
                mMainGraphicRound.setVisibility(GONE);
                mMainGraphic.setVisibility(VISIBLE);
            }
        }
        else{
            if(mGraphicRound){
                mMainGraphicRound.setImageDrawable(mMainGraphic.getDrawable());
                mMainGraphic.setImageDrawable(null);
                mMainGraphic.setVisibility(GONE);
                mMainGraphicRound.setVisibility(VISIBLE);
            }
            else{
                mMainGraphic.setImageDrawable(mMainGraphicRound.getDrawable());
                mMainGraphicRound.setImageDrawable(null);
                mMainGraphicRound.setVisibility(GONE);
                mMainGraphic.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The re-initialisers reuse mButtonText, mAllCaps and the current round and Glide flags, and
     * pass no drawable. mUseButtonGraphic keeps its earlier value.
     */
    public void setSymbol(){
        initSymbolButton(null);
    }

    public void setDeletableSymbol(){
        initDeletableSymbolButton(null);
        initialized = true;
    }

    public void setDeletableSymbolHelp(){
        initDeletableSymbolButtonHelp(null);
        initialized = true;
    }

    public void setDeletableToggle(){
        initDeletableToggleButton(null);
        initialized = true;
    }

    public void setDeletableToggleHelp(){
        initDeletableToggleButtonHelp(null);
        initialized = true;
    }

    public void setDeletableToggleEditHelp(){
        initDeletableToggleEditButtonHelp(null);
        initialized = true;
    }

    public void setDeletableToggleSymbol(){
        initDeletableToggleSymbolButton(null);
        initialized = true;
    }

    public void setDeletableToggleSymbolHelp(){
        initDeletableToggleSymbolButtonHelp(null);
        initialized = true;
    }

    public void setOkTag(Object tag){
        if(mDeletableToggleOnly) mOkButton.setTag(tag);
    }

    /**
     * The wrapper forwards clicks only while mEditing is true, that is between onEdit and offEdit.
     */
    public void setOkClick(View.OnClickListener listener){
        if(mDeletableToggleOnly){
            mOkClick = listener;
            mOkButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(mEditing) mOkClick.onClick(v);
                }});
        }
    }

    /**
     * Swaps the main row for the edit field and ok button. The ok spacer is sized from
     * mDeleteTotalWidth, and the ok background bitmap is redrawn.
     */
    public void onEdit(){
        if(mDeletableToggleOnly){
            mEditing = true;
            mOkSpace.setLayoutParams(new LinearLayout.LayoutParams(mDeleteTotalWidth, 1));
            mOkBG.setVisibility(VISIBLE);
            mOkSpace.setVisibility(VISIBLE);
            mOkButton.setVisibility(VISIBLE);
            mOkEdit.setVisibility(VISIBLE);
            mMainLayout.setVisibility(GONE);
            prepareOkBG();
        }
    }

    public void offEdit(){
        if(mDeletableToggleOnly){
            mEditing = false;
            mOkBG.setVisibility(GONE);
            mOkSpace.setVisibility(GONE);
            mOkButton.setVisibility(GONE);
            mOkEdit.setVisibility(GONE);
            mMainLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns an empty string for any layout other than the toggle-only one.
     */
    public String getEditText(){
        String text = "";
        if(mDeletableToggleOnly) text = mOkEdit.getText().toString();
        return text;
    }

    public void setEditText(String text){
        if(mDeletableToggleOnly) mOkEdit.setText(text);
    }

    public void setTextCapital(boolean enabled){
        mAllCaps = enabled;
        mMainText.setAllCaps(enabled);
    }

    /**
     * May return null when the current layout has no edit field.
     */
    public EditText getEditTextView(){
        return mOkEdit;
    }

    /**
     * color true applies a fixed colour and sets mLeftBarColorSet, so the pressed and background
     * changes no longer repaint the bar. color false restores the variant's default: the v4
     * background for toggle only, transparent when the background is hidden, and v3 otherwise.
     */
    public void setLeftBar(boolean color, boolean warningColor){
        mLeftBarColorSet = color;
        if(color) {
            if(warningColor) mLeftBar.setBackgroundColor(getResources().getColor(R.color.warning_red));
            else mLeftBar.setBackgroundColor(getResources().getColor(R.color.RP_neoCI_blue_dark));
        }
        else{
            if(mDeletableToggleOnly) mLeftBar.setBackgroundColor(getResources().getColor(R.color.v4_button_background));
            else if(mBackgroundGone) mLeftBar.setBackgroundColor(Color.TRANSPARENT);
            else mLeftBar.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
        }
    }



    /**
     * Restyles the thumb of whichever switch is marked visible, choosing the neo assets when the
     * background is hidden. The colour choice is stored even when no switch is marked, and
     * toggleBackground and setTriToggle reapply it later.
     */
    public void setThumb(boolean yellow){
        if(mToggleThumbVisible){
            if(mBackgroundGone) {
                if(yellow) mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                else mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
            }
            else{
                if(yellow) mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                else mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
            }
            mToggleButton.invalidate();
        }
        else if(mToggle2Visible) {
            if(mBackgroundGone) {
                if(yellow) mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                else mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
            }
            else{
                if(yellow) mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                else mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
            }
            mToggleButton2.invalidate();
        }
        else if(mToggle3Visible){
            if(mBackgroundGone) {
                if(yellow) mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                else mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
            }
            else{
                if(yellow) mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                else mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
            }
            mToggleButton3.invalidate();
        }
        mThumbYellow = yellow;
    }

    /**
     * Horizontal paddings are kept, and only the vertical ones change. With sub text shown, the
     * main text sits at the bottom below a top spacer. Without it, the text is vertically centred
     * with no vertical padding.
     */
    public void enableSubText(boolean enabled){
        if(mSubText != null){
        int pLeft = mMainText.getPaddingLeft(),
         pRight = mMainText.getPaddingRight(),
         spLeft = mSubText.getPaddingLeft(),
         spRight = mSubText.getPaddingRight();
        if(enabled){
            mSubText.setVisibility(VISIBLE);
            mMainText.setGravity(Gravity.BOTTOM);
            mMainText.setPadding(pLeft,
                    (int) getResources().getDimension(R.dimen.top_spacer_size),
                    pRight, 0);
            mSubText.setPadding(spLeft, 0, spRight, 0);
        }
        else{
            mSubText.setVisibility(GONE);
            mMainText.setGravity(Gravity.CENTER_VERTICAL);
            mMainText.setPadding(pLeft, 0, pRight, 0);
            }
        }
    }

    public void setSubText(String subtext){
        if(mSubText != null) mSubText.setText(subtext);
    }

    /**
     * visible true paints the filled v3 look with dark text and the normal switch assets. false
     * makes the surfaces transparent with grey text and the neo switch assets. It uses mPaddingBG,
     * mToggleBG and mSubText, which only the toggle-with-symbol layouts look up; the calls from
     * onDelete and offDelete are limited to that variant.
     */
    public void toggleBackground(boolean visible){
        // Through Glide each colour or drawable arrives in the matching target, which applies it
        // when the load finishes. The direct path sets it at once.
        if(mUseGlide){
            if (visible){
                setBackgroundColorGlide(mSymbolBGTarget, getResources().getColor(R.color.v3_button_background));
                setBackgroundColorGlide(mPaddingBGTarget, getResources().getColor(R.color.v3_button_background));
                setBackgroundGlide(mToggleBGTarget, R.drawable.a_button_v3_image_bg);
                setBackgroundColorGlide(mMainTextTarget, getResources().getColor(R.color.v3_button_background));
                setBackgroundColorGlide(mSubTextTarget, getResources().getColor(R.color.v3_button_background));
                if(!mLeftBarColorSet) setBackgroundColorGlide(mLeftBarTarget, getResources().getColor(R.color.v3_button_background));
                mMainText.setTextColor(getResources().getColor(R.color.alt_button_text_dark));
                mSubText.setTextColor(getResources().getColor(R.color.alt_button_text_dark));
                if(mToggleThumbVisible){
                    if(mThumbYellow) mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                    else mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
                    mToggleButton.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
                    mToggleButton.invalidate();
                }
                else if(mToggle2Visible){
                    if(mThumbYellow) mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                    else mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
                    mToggleButton2.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
                    mToggleButton2.invalidate();
                }
                else if(mToggle3Visible){
                    if(mThumbYellow) mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                    else mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
                    mToggleButton3.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
                    mToggleButton3.invalidate();
                }
            }
            else{
                setBackgroundColorGlide(mSymbolBGTarget, Color.TRANSPARENT);
                setBackgroundColorGlide(mPaddingBGTarget, Color.TRANSPARENT);
                setBackgroundColorGlide(mToggleBGTarget, Color.TRANSPARENT);
                setBackgroundColorGlide(mMainTextTarget, Color.TRANSPARENT);
                setBackgroundColorGlide(mSubTextTarget, Color.TRANSPARENT);
                if(!mLeftBarColorSet) setBackgroundColorGlide(mLeftBarTarget, Color.TRANSPARENT);
                mMainText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSubText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                if(mToggleThumbVisible){
                    if(mThumbYellow) mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                    else mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                    mToggleButton.setTrackDrawable(getResources().getDrawable(R.drawable.neo_switch_track));
                    mToggleButton.invalidate();
                }
                else if(mToggle2Visible){
                    if(mThumbYellow) mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                    else mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                    mToggleButton2.setTrackDrawable(getResources().getDrawable(R.drawable.neo_switch_track));
                    mToggleButton2.invalidate();
                }
                else if(mToggle3Visible){
                    if(mThumbYellow) mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                    else mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                    mToggleButton3.setTrackDrawable(getResources().getDrawable(R.drawable.neo_switch_track));
                    mToggleButton3.invalidate();
                }
            }
        }
        else{
            if(visible){
                mSymbolBG.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                mPaddingBG.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                mToggleBG.setBackground(getResources().getDrawable(R.drawable.a_button_v3_image_bg));
                mMainText.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                mSubText.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                if(!mLeftBarColorSet) mLeftBar.setBackgroundColor(getResources().getColor(R.color.v3_button_background));
                mMainText.setTextColor(getResources().getColor(R.color.alt_button_text_dark));
                mSubText.setTextColor(getResources().getColor(R.color.alt_button_text_dark));
                if(mToggleThumbVisible){
                    if(mThumbYellow) mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                    else mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
                    mToggleButton.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
                    mToggleButton.invalidate();
                }
                else if(mToggle2Visible){
                    if(mThumbYellow) mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                    else mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
                    mToggleButton2.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
                    mToggleButton2.invalidate();
                }
                else if(mToggle3Visible){
                    if(mThumbYellow) mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb_yellow));
                    else mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.switch_thumb));
                    mToggleButton3.setTrackDrawable(getResources().getDrawable(R.drawable.switch_track));
                    mToggleButton3.invalidate();
                }
            }
            else{
                mSymbolBG.setBackgroundColor(Color.TRANSPARENT);
                mPaddingBG.setBackgroundColor(Color.TRANSPARENT);
                mToggleBG.setBackgroundColor(Color.TRANSPARENT);
                mMainText.setBackgroundColor(Color.TRANSPARENT);
                mSubText.setBackgroundColor(Color.TRANSPARENT);
                if(!mLeftBarColorSet) mLeftBar.setBackgroundColor(Color.TRANSPARENT);
                mMainText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                mSubText.setTextColor(getResources().getColor(R.color.RP_neoCI_grey_dark));
                if(mToggleThumbVisible){
                    if(mThumbYellow) mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                    else mToggleButton.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                    mToggleButton.setTrackDrawable(getResources().getDrawable(R.drawable.neo_switch_track));
                    mToggleButton.invalidate();
                }
                else if(mToggle2Visible){
                    if(mThumbYellow) mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                    else mToggleButton2.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                    mToggleButton2.setTrackDrawable(getResources().getDrawable(R.drawable.neo_switch_track));
                    mToggleButton2.invalidate();
                }
                else if(mToggle3Visible){
                    if(mThumbYellow) mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb_yellow));
                    else mToggleButton3.setThumbDrawable(getResources().getDrawable(R.drawable.neo_switch_thumb));
                    mToggleButton3.setTrackDrawable(getResources().getDrawable(R.drawable.neo_switch_track));
                    mToggleButton3.invalidate();
                }
            }
        }
        // The recorded state is read by setViewPressed, setLeftBar and setThumb to keep the
        // transparent look consistent.
        mBackgroundGone = !visible;
    }


    SimpleTarget<Drawable> mMainTextTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            //setting a background can reset the padding, so it is restored afterwards
            int pLeft = mMainText.getPaddingLeft(),
            pTop = mMainText.getPaddingTop(),
            pRight = mMainText.getPaddingRight(),
            pBottom = mMainText.getPaddingBottom();
            mMainText.setBackground(drawable);
            mMainText.setPadding(pLeft, pTop, pRight, pBottom);
        }
    };
    /**
     * Does the same padding save and restore as mMainTextTarget, for the sub text.
     */
    SimpleTarget<Drawable> mSubTextTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            int pLeft = mSubText.getPaddingLeft(),
                    pTop = mSubText.getPaddingTop(),
                    pRight = mSubText.getPaddingRight(),
                    pBottom = mSubText.getPaddingBottom();
            mSubText.setBackground(drawable);
            mSubText.setPadding(pLeft, pTop, pRight, pBottom);
        }
    };
    /**
     * These targets only forward the loaded drawable. setBackgroundGlide and
     * setBackgroundColorGlide clear a target before reusing it.
     */
    SimpleTarget<Drawable> mLeftBarTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            mLeftBar.setBackground(drawable);
        }
    };
    SimpleTarget<Drawable> mMenuButtonTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            mMenuButton.setBackground(drawable);
        }
    };
    SimpleTarget<Drawable> mToggleBGTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            mToggleBG.setBackground(drawable);
        }
    };
    SimpleTarget<Drawable> mPaddingBGTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            mPaddingBG.setBackground(drawable);
        }
    };
    SimpleTarget<Drawable> mSymbolBGTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(@NonNull Drawable drawable, @Nullable Transition<? super Drawable> transition) {
            mSymbolBG.setBackground(drawable);
        }
    };

    /**
     * Shows the checkbox and makes each click flip the stored state. If setRadioButtonCallback
     * registered runnables, the one matching the new state runs. Nothing happens while
     * mMainCheckBox is null.
     */
    public void enableRadioButton(boolean enabled){
        if(enabled && mMainCheckBox != null) {
            mMainCheckBox.setVisibility(VISIBLE);
            mMainCheckBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkRadioButton(!mMainCheckBoxChecked);
                    if(mRadioButtonCallback){
                        if(mMainCheckBoxChecked && mRadioButtonCallbackOn != null){
                            //run on
                            mRadioButtonCallbackOn.run();
                        }
                        else if(!mMainCheckBoxChecked && mRadioButtonCallbackOff != null){
                            //run off
                            mRadioButtonCallbackOff.run();
                        }
                    }
                }
            });
        }
        else if(!enabled && mMainCheckBox != null){
            mMainCheckBox.setVisibility(GONE);
        }
    }

    /**
     * The state is stored even when no checkbox exists, so getRadioButton reports the last value
     * set.
     */
    public void checkRadioButton(boolean checked){
        if(mMainCheckBox != null){
            if(checked) mMainCheckBoxMark.setVisibility(VISIBLE);
            else mMainCheckBoxMark.setVisibility(GONE);
        }
        mMainCheckBoxChecked = checked;
    }
    public boolean getRadioButton(){
        return mMainCheckBoxChecked;
    }

    /**
     * Either runnable may be null; enableRadioButton's click handler checks each one before
     * running it.
     */
    public void setRadioButtonCallback(Runnable radioRunnerOn, Runnable radioRunnerOff){
        mRadioButtonCallback = true;
        mRadioButtonCallbackOn = radioRunnerOn;
        mRadioButtonCallbackOff = radioRunnerOff;
    }

    public void removeRadioButtonCallback(){
        mRadioButtonCallback = false;
        mRadioButtonCallbackOn = null;
        mRadioButtonCallbackOff = null;
    }

    /**
     * Loads an image from the address into mMainGraphic, with the placeholder shown meanwhile and
     * circleCrop for round graphics. The first such call clears any earlier request on that view.
     * Placeholder tracking is reset so the next recycleImageClear always loads.
     */
    public void recycleImageSet(String uri, Drawable placeholder){
        //loads the image from the given address into the graphic, showing the placeholder meanwhile
        if(!mDeletableToggleOnly){
            mRecyclePlaceholderUsed = false;
            mRecyclePlaceholderNumber = 0;
            // Both recycle methods load with mWithActivity and do not check mUseGlide, so they
            // need an Activity context.
            if(!mRecycleImageSet) Glide.with(mWithActivity).clear(mMainGraphic);
            mRecycleImageSet = true;
            mMainGraphicRound.setVisibility(GONE);
            mMainGraphic.setVisibility(VISIBLE);
            if(mGraphicRound) GlideApp.with(mWithActivity).load(uri).placeholder(placeholder).circleCrop().into(mMainGraphic);
            else GlideApp.with(mWithActivity).load(uri).placeholder(placeholder).into(mMainGraphic);
        }
    }

    /**
     * Shows the placeholder unless this same number is already shown. For example, two calls with
     * number 3 load once; after a recycleImageSet, number 3 loads again.
     */
    public void recycleImageClear(Drawable placeholder, int number){
        if(!mDeletableToggleOnly && (!(mRecyclePlaceholderUsed && mRecyclePlaceholderNumber == number))){
            //shows the placeholder instead of a loaded image, skipped if this placeholder is already shown
            mRecyclePlaceholderUsed = true;
            mRecyclePlaceholderNumber = number;
            if(!mRecycleImageSet) Glide.with(mWithActivity).clear(mMainGraphic);
            mRecycleImageSet = true;
            mMainGraphicRound.setVisibility(GONE);
            mMainGraphic.setVisibility(VISIBLE);
            if(mGraphicRound) GlideApp.with(mWithActivity).load(placeholder).circleCrop().into(mMainGraphic);
            else GlideApp.with(mWithActivity).load(placeholder).into(mMainGraphic);
        }
    }

    /**
     * Only the panel movement and the onDelete or offDelete calls from touch are switched off.
     * Taps, long presses and the swipe detection that suppresses a click keep working.
     */
    public void disableSlide(boolean disable){
        mDisableSlide = disable;
    }


    /**
     * Posted on ACTION_DOWN when mLongClickable is set. If no swipe has begun, it raises
     * mLongPress so the following UP or CANCEL suppresses the click, then fires mView's long-click
     * listener. If a swipe is already under way, it does nothing.
     */
    private Runnable LongPressRunner = new Runnable(){
        @Override
        public void run() {
            if(!mSwiping){
                mLongPress = true;
                mView.performLongClick();
            }
        }
    };
}
