// Stand-in for the PersistentSearchView library (not served by Maven Central): a plain search bar
// built in code (home/back button, text field, optional mic button) with the same states and
// listener calls. It is hidden while no search is open.
package org.cryse.widget.persistentsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.List;

/**
 * Runs a three-state machine (NORMAL, EDITING, SEARCH) driven by the home button, the keyboard's
 * search or Enter key, Back and voice results, and reports each change to SearchListener only
 * after setState has updated the view. Unlike the library, it shows no suggestion list, no logo
 * and no open or close animation, and its buttons are text glyphs rather than icons.
 */
public class PersistentSearchView extends LinearLayout {
    public interface SearchListener {
        void onSearchEditOpened();
        void onSearchEditClosed();
        void onSearchTermChanged(String term);
        void onSearch(String query);
        /** Return true if the back press was handled; false lets the view cancel editing. */
        boolean onSearchEditBackPressed();
        void onSearchExit();
    }

    public interface HomeButtonListener {
        void onHomeButtonClick();
    }

    private enum State { NORMAL, EDITING, SEARCH }

    private State state = State.NORMAL;
    private boolean submitted;
    private final TextView homeButton;
    private final EditText editText;
    private final TextView micButton;
    private SearchListener searchListener;
    private HomeButtonListener homeButtonListener;
    private VoiceRecognitionDelegate voiceDelegate;
    private int startX = -1, startY = -1;

    public PersistentSearchView(Context context) {
        this(context, null);
    }

    public PersistentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        homeButton = button(context, "\u2261", "Menu");
        homeButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { onHomeButton(); }
        });
        editText = new EditText(context);
        editText.setHint("Search");
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
                if (!enter || event.getAction() == KeyEvent.ACTION_DOWN) submit();
                return true;
            }
        });
        editText.setOnKeyListener(new OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK || state != State.EDITING) return false;
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (searchListener == null || !searchListener.onSearchEditBackPressed())) {
                    cancelEditing();
                }
                return true;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                if (searchListener != null) searchListener.onSearchTermChanged(s.toString());
            }
        });
        micButton = button(context, "\uD83C\uDFA4", "Voice search");
        micButton.setVisibility(GONE);
        micButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (voiceDelegate != null) voiceDelegate.openSpeechRecognition();
            }
        });
        addView(homeButton);
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(micButton);
        setState(State.NORMAL);
    }

    private TextView button(Context context, String label, String description) {
        TextView b = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        b.setPadding(pad, pad, pad, pad);
        b.setTextSize(20);
        b.setText(label);
        b.setContentDescription(description);
        b.setClickable(true);
        return b;
    }

    private void setState(State newState) {
        state = newState;
        setVisibility(newState == State.NORMAL ? GONE : VISIBLE);
        homeButton.setText(newState == State.NORMAL ? "\u2261" : "\u2190");
        homeButton.setContentDescription(newState == State.NORMAL ? "Menu" : "Back");
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (newState == State.EDITING) {
            editText.requestFocus();
            if (imm != null) imm.showSoftInput(editText, 0);
        } else {
            editText.clearFocus();
            if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** Shows the bar and starts editing (state EDITING). */
    public void openSearch() {
        if (state == State.EDITING) return;
        setState(State.EDITING);
        if (searchListener != null) searchListener.onSearchEditOpened();
    }

    /** Leaves editing: to SEARCH if a search was submitted and text remains, else NORMAL. */
    public void cancelEditing() {
        if (state != State.EDITING) return;
        setState(submitted && getSearchText().length() > 0 ? State.SEARCH : State.NORMAL);
        if (searchListener != null) searchListener.onSearchEditClosed();
    }

    /** Back to NORMAL: clears the text and hides the bar. Does not call onSearchExit(). */
    public void closeSearch() {
        boolean wasEditing = state == State.EDITING;
        submitted = false;
        editText.setText("");
        setState(State.NORMAL);
        if (wasEditing && searchListener != null) searchListener.onSearchEditClosed();
    }

    private void submit() {
        String term = getSearchText().trim();
        if (term.length() == 0) return;
        boolean wasEditing = state == State.EDITING;
        submitted = true;
        setState(State.SEARCH);
        if (searchListener != null) {
            if (wasEditing) searchListener.onSearchEditClosed();
            searchListener.onSearch(term);
        }
    }

    private void onHomeButton() {
        if (state == State.NORMAL) {
            if (homeButtonListener != null) homeButtonListener.onHomeButtonClick();
        } else if (state == State.EDITING) {
            cancelEditing();
        } else {
            if (searchListener != null) searchListener.onSearchExit();
            closeSearch();
        }
    }

    /** Voice results: the first match becomes the term and is submitted. */
    public void populateEditText(List<String> matches) {
        if (matches == null || matches.isEmpty() || matches.get(0) == null) return;
        editText.setText(matches.get(0));
        editText.setSelection(editText.getText().length());
        submit();
    }

    /**
     * Only keeps the library's method: nothing in this stub reads startX or startY, whereas the
     * library opens the search with a reveal animation that starts from this point.
     */
    public void setStartPositionFromMenuItem(View menuItemView) {
        if (menuItemView == null) return;
        int[] loc = new int[2];
        menuItemView.getLocationOnScreen(loc);
        startX = loc[0] + menuItemView.getWidth() / 2;
        startY = loc[1] + menuItemView.getHeight() / 2;
    }

    public boolean isEditing() {
        return state == State.EDITING;
    }

    public boolean isSearching() {
        return state != State.NORMAL;
    }

    public String getSearchText() {
        return editText.getText().toString();
    }

    public void setSearchListener(SearchListener listener) {
        searchListener = listener;
    }

    public void setHomeButtonListener(HomeButtonListener listener) {
        homeButtonListener = listener;
    }

    /** A non-null delegate shows the mic button; a tap on it calls openSpeechRecognition(). */
    public void setVoiceRecognitionDelegate(VoiceRecognitionDelegate delegate) {
        voiceDelegate = delegate;
        micButton.setVisibility(delegate != null ? VISIBLE : GONE);
    }
}
