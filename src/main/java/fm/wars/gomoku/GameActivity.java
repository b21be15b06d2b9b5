/*
 * Runs one Go game screen, moving among loading, waiting, live-play, watch/review and result
 * layouts as GameSession callbacks arrive, with layoutId recording which one is shown.
 * refreshBoard rebuilds a KifRecord for the shown move or review branch and lays stone and
 * move-number views over the board using pixel geometry measured after layout; updates asked for
 * before measurement are held in pending flags and replayed from a posted runnable. onBoardTouch
 * turns pixels into grid cells, and isLegalMove then gates each tap before it is submitted with
 * the clock time taken from a ClockTimer, held as a blinking preview for double-tap confirmation,
 * or appended to a local review branch. Clock timers, sounds, dialogs and ads are created and torn
 * down with layout changes and lifecycle callbacks. onStart loads or joins the game named by the
 * intent, and onStop leaves it and detaches the listener.
 */
package fm.wars.gomoku;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import fm.wars.goquest.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.grantland.widget.AutofitHelper;

public class GameActivity extends BaseActivity2 implements GameSession.GameListener, PopupMenu.OnMenuItemClickListener {

	/**
	 * Shared session, fetched lazily in loadGameFromIntent and set to null in saveAndDetach; many
	 * methods return early when it is null.
	 */
	GameSession gameSession;
	/**
	 * Position for the shown move, rebuilt from scratch on each refreshBoard; isLegalMove and
	 * cancelPendingMove read its board and size.
	 */
	KifRecord boardState;
	SharedPreferences prefs;
	
    private ProgressDialog loadingDialog;
    private Dialog promoteDialog;
    private ProgressDialog reconnectDialog;
    /**
     * Time in ms when the reconnect dialog was last shown; 0 means not shown since the last
     * dismissReconnect.
     */
    private long lastDisconnectShown = 0;
	
    private AdView adView;
    
    /**
     * Time the game start dialog appeared; updateClocks holds the clock until 4000 ms after it,
     * and 0 disables that hold.
     */
    private long startDialogShownAt;
    
    /**
     * Set when a finished game schedules an interstitial; dismissAllDialogs and the result screen
     * buttons clear it, and scheduleInterstitial shows the ad only if it is still true.
     */
    private boolean interstitialPending;
    private InterstitialAd interstitialAd; 

    /**
     * True draws the board rotated 180 degrees and swaps the two player rows; refreshPlayers sets
     * it for a player holding white in a live game.
     */
    boolean flipped = false;
    /**
     * Move index where a local review branch starts, or -1 when not reviewing; reviewMoves holds
     * the branch moves encoded as y*64+x.
     */
    int reviewStart;
    ArrayList<Integer> reviewMoves;

    private View contentView;
    private BoardView boardView;

    private Button kifFirstButton;
    private Button kifPrevButton;
    private Button kifNextButton;
    private Button kifLastButton;

    private TextView moveNotation;
	private TextView scoreChangeLabel;
    private TextView statusText;

    private TextView whitePassLabel;
    private TextView blackPassLabel;
    /**
     * A third of the board width and a tenth of its height, set in createPassLabels.
     */
    private int passLabelWidth;
    private int passLabelHeight;
    /**
     * Each handler holds the delayed removal of its pass label so clearPassLabels can cancel it
     * before a new label appears.
     */
    private Handler blackPassHandler;
    private Handler whitePassHandler;
    
    private TextView clock0, clock1;

	private ImageView player0Color;
	private ImageView player1Color;
	
	/**
	 * Side whose icon each player row shows now; -1 after a layout change forces
	 * updatePlayerLabels to set the icon again.
	 */
	private int player0Side;
	private int player1Side;
	
    private TextView player0Name, player1Name;
	private TextView captureCount0, captureCount1;

	private Button passButton;
	private Button resignButton;

    /**
     * Blocks board touches for 500 ms after the start dialog closes, so the closing tap does not
     * land on the board.
     */
    private boolean inputLocked = false;

    private long lastKoSoundTime = 0;
    
    /**
     * Set when a refresh is asked for before the board is measured; the runnable posted by the
     * layout methods replays it. pendingWatcherCount uses -1 for none.
     */
    private boolean pendingPlayerUpdate = false;
    private boolean pendingBoardUpdate = false;
    private int pendingWatcherCount = -1;

	/**
	 * Indexed [row][column] in screen cells, after any flip, and sized 19 to fit the largest
	 * board; a null entry means no view on that cell.
	 */
	private ImageView[][] stoneViews;
	private TextView[][] moveNumberViews;
	private Drawable blackIcon;
	private Drawable whiteIcon;
	private Drawable blackStone;
	private Drawable whiteStone;
	private Drawable blackLastStone;
	private Drawable whiteLastStone;
	/**
	 * Whether the two red crosshair lines are attached to the board view.
	 */
	private boolean markerShown;
	private View hLine;
	private View vLine;
	/**
	 * Cell under the last ACTION_DOWN; a tap acts only when the ACTION_UP falls on the same cell.
	 */
	private int touchCellX = -1;
	private int touchCellY = -1;

	private SoundPool soundPool;
	/**
	 * Set once the pool reports a finished load; both play methods skip playback until then.
	 */
	private boolean soundLoaded = false;
	private SparseIntArray soundIds;


	/**
	 * Loads one interstitial into interstitialAd; after it is dismissed the field is cleared and
	 * the next one loaded, while a failed load or show leaves null so scheduleInterstitial skips
	 * it.
	 */
	private void loadInterstitialAd() {
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000",
				new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				interstitialAd = null;
			}
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						interstitialAd = null;
						loadInterstitialAd();
					}
					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						interstitialAd = null;
					}
					@Override
					public void onAdShowedFullScreenContent() {
					}
				});
			}
		});
	}

	
	/**
	 * Reports the opponent: 1^mySide swaps 0 and 1, so mySide 1 selects player 0.
	 */
	public void onClickReport(View v) {
		Intent intent = new Intent(this, ReportActivity.class);
		GameSession.PlayerInfo pi = gameSession.info.players[1^gameSession.mySide];
		intent.putExtra("opponentId", pi.id);
		intent.putExtra("opponentName", pi.name);
		intent.putExtra("gtype", gameSession.info.gtype);
		intent.putExtra("gameId", gameSession.info.id);
		startActivity(intent);
	}

	
    /**
     * releaseSounds in onPause nulls the pool, so each onResume builds a new pool and reloads both
     * samples.
     */
    private void initSounds(){
		if (soundPool == null) {
			soundLoaded = false;
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool pool, int sampleId, int status) {
					soundLoaded = true;
				}
			});
		}
        soundIds = new SparseIntArray();
        loadSounds();
    }
    
    private void loadSounds(){
    	// Keys are raw resource ids, so play calls look up pool sample ids with R.raw constants.
    	soundIds.put(R.raw.koma6, soundPool.load(this, R.raw.koma6, 1));
    	soundIds.put(R.raw.notice, soundPool.load(this, R.raw.notice, 1));
    }
    
    /**
     * The label spans the full board width and a tenth of its height; showScoreChange pins it to
     * the bottom edge.
     */
    private void createScoreLabel(int w, int h) {
    	scoreChangeLabel = new TextView(this);
		TextViewCompat.setTextAppearance(scoreChangeLabel, R.style.SmallTextStyle);
    	scoreChangeLabel.setTextColor(Color.RED);
		TextViewCompat.setTextAppearance(scoreChangeLabel, R.style.LightShadowText);
    	scoreChangeLabel.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
    	scoreChangeLabel.setTypeface(null, Typeface.BOLD);
    	scoreChangeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    	scoreLabelWidth = w;
    	scoreLabelHeight = (int) (h*0.1);
	}

    /**
     * Both labels share size and text; the translucent background color tells the black pass from
     * the white one.
     */
    private void createPassLabels(int w, int h) {

    	blackPassLabel = new TextView(this);
    	whitePassLabel = new TextView(this);
    	blackPassLabel.setText(R.string.pass);
    	whitePassLabel.setText(R.string.pass);
    	blackPassLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    	whitePassLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    	blackPassLabel.setTextColor(Color.WHITE);
    	whitePassLabel.setTextColor(Color.WHITE);
    	blackPassLabel.setShadowLayer(1.5f, 2, 2, Color.BLACK);
    	whitePassLabel.setShadowLayer(1.5f, 2, 2, Color.BLACK);
    	blackPassLabel.setGravity(Gravity.CENTER);
    	whitePassLabel.setGravity(Gravity.CENTER);
		passLabelWidth = w/3;
		passLabelHeight = h/10;
		blackPassLabel.setWidth(passLabelWidth);
		blackPassLabel.setHeight(passLabelHeight);
		blackPassLabel.setBackgroundColor(0x4d008080);
		whitePassLabel.setWidth(passLabelWidth);
		whitePassLabel.setHeight(passLabelHeight);
		whitePassLabel.setBackgroundColor(0x33800000);
	}

	/**
	 * Whole new score followed by the signed change to one decimal: old 1500.0 and new 1512.34
	 * give "1512(+12.3)", new 1493.5 gives "1493(-6.5)". A rise below 0.1, such as 0.04, is lifted
	 * to 0.1 so it never shows as "+0.0".
	 */
	private static String formatScoreChange(float oldScore, float newScore) {
    	StringBuilder sb = new StringBuilder();
		int score = (int) newScore;
    	sb.append(score).append("(");
		float scoreChange = newScore - oldScore;
    	if (0 < scoreChange && scoreChange < 0.1) {
    		scoreChange = 0.1f;
    	}
		sb.append(scoreChange >= 0 ? '+' : '-').append(
				String.format(Locale.US, "%.1f", Math.abs(scoreChange)));
    	sb.append(")");
    	return new String(sb);
	}

    /**
     * Uses each player's rating from before the game; when oldR is 0 the current rating stands in,
     * and the text goes to the share screen as the "tweet" extra.
     */
    private void tweetGame() {
    	String playerUrl = "http://boardgames.example/"+gameSession.info.gtype+"/game/"+gameSession.info.id;

    	GameSession.PlayerInfo pi0 = gameSession.player(0);
		GameSession.PlayerInfo pi1 = gameSession.player(1);
		int oldR0 = (int) pi0.oldR;
		int oldR1 = (int) pi1.oldR;
		if (oldR0 == 0) oldR0 = (int) pi0.rating;
		if (oldR1 == 0) oldR1 = (int) pi1.rating;
		String text = getString(R.string.kif_tweet_format, pi0.name, oldR0, pi1.name, oldR1, playerUrl, GameText.gameTypeName(this, gameSession.info.gtype));
		Intent intent = new Intent(this, TwitterClientActivity.class);
		intent.putExtra("tweet", text);
		startActivity(intent);
    }

	/**
	 * Draws red 4-pixel lines through the touched cell across the whole board; skipped in watch
	 * layout outside review, before measurement, and when already shown, since ACTION_MOVE calls
	 * this repeatedly.
	 */
	private void showTouchHighlight(int x, int y) {
		if (layoutId==R.layout.game_watch && reviewStart < 0) {
			return;
		}
		if (boardPixelWidth==0) {
			return;
		}
		if (!markerShown && boardPixelWidth > 0) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boardPixelWidth, 4);
			lp.leftMargin = 0;
			// Subtracting 2 centers the 4-pixel line on the intersection.
			lp.topMargin = (int) (boardOriginY+cellHeight*y-2);
			boardView.removeView(hLine);
			boardView.addView(hLine, lp);
			lp = new RelativeLayout.LayoutParams(4, boardPixelHeight);
			lp.leftMargin = (int) (boardOriginX+cellWidth*x-2);
			lp.topMargin = 0;
			boardView.addView(vLine, lp);
			markerShown = true;
		}
	}

	/**
	 * Shared by the popup menu and the options menu; returns true for each handled id.
	 */
	private boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_tweet:
			tweetGame();
			return true;
		case R.id.action_send_kif:
			// Mail intent setup may throw when no mail client exists, so a notice is shown
			// instead.
			try {
				sendKifByEmail();
			} catch (Exception e) {
				UiUtils.showMessage(this, R.string.mail_not_supported);
			}
			return true;
		case R.id.action_edit_kif:
			enterEditMode();
			return true;
		case R.id.action_stop_edit_kif:
			exitEditMode();
			return true;
		case R.id.action_flip_board:
			toggleFlip();
			return true;
		case R.id.action_turn_on_sfx:
			confirmSfxToggle(true);
			return true;
		case R.id.action_turn_off_sfx:
			confirmSfxToggle(false);
			return true;
		case R.id.action_show_result:
			showResultScreen(0);
			return true;
		case R.id.action_go_to_top:
			Intent goIntent = new Intent(this, MainActivity.class);
			goIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(goIntent);
			return true;
		}
		return defaultMenuItem(item);
	}

	private boolean defaultMenuItem(MenuItem item) {
		return false;
	}

	private void showToast(int resId) {
		Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void showKoToast() {
		showToast(R.string.ko);
	}

	private void showNonsenseToast() {
		showToast(R.string.nonsense);
	}

	/**
	 * The Timer fires on a background thread, so the Handler made here on the UI thread posts the
	 * unlock back to it.
	 */
	private void lockInputBriefly() {
		inputLocked = true;
		final Handler h = new Handler();
		final Timer tick = new Timer(false);
		tick.schedule(new TimerTask() {
			public void run() {
				h.post(new Runnable() {
					public void run() {
						inputLocked = false;
					}
				});
			}
		}, 500);
	}

	/**
	 * Spectators (mySide -1) and finished games get the watch layout; forResult true keeps a
	 * player on the position layout while the game ends.
	 */
	private synchronized void showGameView(boolean forResult) {
		if (gameSession.mySide==-1 || (gameSession.info.finished && !forResult)) {
			showWatchLayout();
		}
		else {
			showPositionLayout();
		}
	}

	private void showSuicideToast() {
		showToast(R.string.suicide);
	}

	/**
	 * In review any turn may be played; otherwise the game must be live and it must be my turn.
	 * Checks go bounds, occupied, suicide, ko and nonsense, each but bounds with its own toast.
	 * color is 1 for black and 2 for white; in review the parity of currentMove picks it, so even
	 * moves are black.
	 */
	private synchronized boolean isLegalMove(int x, int y) {
		if (gameSession==null) {
			return false;
		}
		if (gameSession.info.finished || !gameSession.isMyTurn()) {
			if (reviewStart < 0) {
				return false;
			}
		}
		int size = gameSession.boardSize();
		if (x < 0 || x >= size || y < 0 || y >= size) {
			return false;
		}
		int color = 1 + (reviewStart >= 0 ? currentMove&1 : gameSession.currentSide());
		if (boardState.board[y][x]!=0) {
			onCellOccupied();
			return false;
		}
		if (boardState.isSuicide(x, y, color)) {
			showSuicideToast();
			return false;
		}
		if (boardState.isKo(x, y, color)) {
			showKoToast();
			return false;
		}
		if (boardState.isNonsense(x, y, color)) {
			showNonsenseToast();
			return false;
		}
		return true;
	}

	private void onCellOccupied() {
		showToast(R.string.occupied);
	}

	/**
	 * Cache letting updateBoardStyle recompute geometry only when size or style changes;
	 * resetBoardState sets -1 to force it.
	 */
	private int lastBoardSize;
	private int lastBoardStyle;

	/**
	 * Picks the background by style (1, 2, otherwise a third set) and size (9, 13, otherwise 19),
	 * then derives geometry. Cells are board pixels over boardSize and the origin sits half a cell
	 * in, so intersection k is at origin+k*cell: a 760-pixel 19 board gives cell 40, origin 20,
	 * stone 39 and marker 31 wide.
	 */
	private void updateBoardStyle(int boardSize) {
		int size = boardState.size;
		if (size != lastBoardSize || sessionManager.boardStyle != lastBoardStyle) {
			lastBoardSize = size;
			lastBoardStyle = sessionManager.boardStyle;
			int bgRes;
			if (lastBoardStyle==1) {
				bgRes = boardSize==9? R.drawable.board9x9s :
						boardSize==13? R.drawable.board13x13s :
						R.drawable.board19x19s;
			}
			else if (lastBoardStyle==2) {
				bgRes = boardSize==9? R.drawable.board9x9 :
						boardSize==13? R.drawable.board13x13 :
						R.drawable.board19x19;
			}
			else {
				bgRes = boardSize==9? R.drawable.board9x9d :
						boardSize==13? R.drawable.board13x13d :
						R.drawable.board19x19d;
			}
			boardView.setBackgroundResource(bgRes);
			cellWidth=boardPixelWidth*1.0f/boardSize;
			cellHeight=boardPixelHeight*1.0f/boardSize;
			float s = cellWidth<cellHeight?cellWidth:cellHeight;
			stoneWidth = stoneHeight = (int)(s*0.98f);
			markerWidth=(int)(stoneWidth*0.80);
			markerHeight=stoneWidth;
			boardOriginX=boardPixelWidth*0.5f/boardSize;
			boardOriginY=boardPixelHeight*0.5f/boardSize;
		}
	}

	/**
	 * Expects "require_high:<name>:<number>" and shows the number; any other string shows nothing.
	 */
	private void showRequireHighError(String error) {
		Pattern pat = Pattern.compile("require_high:([^:]+):([0-9]+)");
		Matcher m = pat.matcher(error);
		if (m.find()) {
			int high = Integer.parseInt(m.group(2));
			UiUtils.showNotice(this, 0,
					getString(R.string.require_high_format, high));
		}
	}

	/**
	 * Which layout is set; each show method skips rebuilding when it already matches, and other
	 * methods check it before touching views that exist in only some layouts.
	 */
	private int layoutId;

    /**
     * setContentView replaces every view, so all view fields are found again and the player icon
     * cache reset.
     */
    private void showPositionLayout() {
		if (layoutId==R.layout.game_position) {
			return;
		}
		layoutId = R.layout.game_position;
		resetBoardState();

		destroyAdView();
		setContentView(layoutId);

		contentView = findViewById(R.id.content);
		boardView = findViewById(R.id.board);
		clock0 = findViewById(R.id.clock0);
		clock1 = findViewById(R.id.clock1);
		player0Name = findViewById(R.id.player0_name);
		player1Name = findViewById(R.id.player1_name);
		player0Color = findViewById(R.id.player0_color);
		player1Color = findViewById(R.id.player1_color);
		player0Side = -1;
		player1Side = -1;
		passButton = findViewById(R.id.pass_button);
		resignButton = findViewById(R.id.resign_button);
		statusText = findViewById(R.id.status);
		moveNotation = findViewById(R.id.move_notation);
		captureCount0 = findViewById(R.id.agehama0);
		captureCount1 = findViewById(R.id.agehama1);
		boardPixelWidth = 0; // indicates not already measured
		// Posting waits for the layout pass so getWidth is nonzero, then replays refreshes
		// requested meanwhile.
		boardView.post(new Runnable() {
			public void run() {
				measureBoard();
				if (pendingPlayerUpdate) {
					refreshPlayers();
				}
				if (pendingBoardUpdate) {
					refreshBoard();
				}
				if (pendingWatcherCount >= 0) {
					showWatcherCount(pendingWatcherCount);
				}
			}
		});
    }

    /**
     * stoneWidth here is a provisional 5% of the width; updateBoardStyle replaces it once the
     * board size is known. Labels are rebuilt because their size follows the board pixels.
     */
    private void measureBoard() {
		boardPixelWidth = boardView.getWidth();
		boardPixelHeight = boardView.getHeight();
		stoneWidth = (int)(boardPixelWidth * 0.05);
    	touchOffset=0.4f;
    	createPassLabels(boardPixelWidth, boardPixelHeight);
    	createScoreLabel(boardPixelWidth, boardPixelHeight);
	}

	/**
	 * Honors the gameSFX preference, which defaults to on, and waits until the pool has loaded a
	 * sample.
	 */
	private void playNoticeSound() {
        if (prefs.getBoolean("gameSFX", true)){
			if (soundPool!=null && soundLoaded) {
				soundPool.play(soundIds.get(R.raw.notice), 1, 1, 1, 0, 1);
			}
		}
    }

    /**
     * Same rebinding as the position layout plus the navigation buttons and a banner; content
     * stays at 0.2 alpha until the board is measured.
     */
    private void showWatchLayout() {
		if (layoutId==R.layout.game_watch) {
			return;
		}
		layoutId = R.layout.game_watch;
		resetBoardState();

		destroyAdView();
		setContentView(layoutId);
		setupWatchBanner();
		clearStoneViews();

		contentView = findViewById(R.id.content);
		boardView = findViewById(R.id.board);
		clock0 = findViewById(R.id.clock0);
		clock1 = findViewById(R.id.clock1);
		player0Name = findViewById(R.id.player0_name);
		player1Name = findViewById(R.id.player1_name);
		player0Color = findViewById(R.id.player0_color);
		player1Color = findViewById(R.id.player1_color);
		player0Side = -1;
		player1Side = -1;
		moveNotation = findViewById(R.id.move_notation);
		statusText = findViewById(R.id.status);
		kifFirstButton = findViewById(R.id.kif_first);
		kifPrevButton = findViewById(R.id.kif_prev);
		kifNextButton = findViewById(R.id.kif_next);
		kifLastButton = findViewById(R.id.kif_last);
		captureCount0 = findViewById(R.id.agehama0);
		captureCount1 = findViewById(R.id.agehama1);

		// Keeps the yellow notation background that marks an active review.
		if (reviewStart >= 0) {
			moveNotation.setBackgroundColor(0xffffff80);
		}

		findViewById(R.id.content).setAlpha(0.2f);

		boardPixelWidth = 0; // indicates not already measured
		boardView.post(new Runnable() {
			public void run() {
				measureBoardWatch();
				findViewById(R.id.content).setAlpha(1);
				if (pendingPlayerUpdate) {
					refreshPlayers();
				}
				if (pendingBoardUpdate) {
					refreshBoard();
				}
				if (pendingWatcherCount >= 0) {
					showWatcherCount(pendingWatcherCount);
				}
			}
		});
    }

    private void playMoveSound(boolean newMove) {
		if (newMove){
			long now = System.currentTimeMillis();
			boolean ko = now-lastKoSoundTime < 3000;
			lastKoSoundTime = now;
		}
        if (prefs.getBoolean("gameSFX", true)){
			if (soundPool!=null && soundLoaded) {
				soundPool.play(soundIds.get(R.raw.koma6), 1, 1, 1, 0, 1);
			}
		}
    }

    /**
     * Same as measureBoard without the provisional stone width.
     */
    private void measureBoardWatch() {
		boardPixelWidth = boardView.getWidth();
		boardPixelHeight = boardView.getHeight();
    	touchOffset=0.4f;
    	createPassLabels(boardPixelWidth, boardPixelHeight);
    	createScoreLabel(boardPixelWidth, boardPixelHeight);
	}

	/**
	 * Gives "name [rating]", using newR when rating is 0, or the name alone when hideRating is
	 * set.
	 */
	private static String formatPlayerName(Context context, GameSession.PlayerInfo pi, boolean hideRating) {
		StringBuilder sb = new StringBuilder();
		sb.append(pi.name);
		if (!hideRating) {
			sb.append(" ").append("[")
					.append((int)(pi.rating==0? pi.newR : pi.rating))
					.append("]");
		}
		return new String(sb);
	}

	/**
	 * The loading dialog is shown on every call, even when the loading layout is already set.
	 */
	private void showLoadingLayout() {
		if (layoutId!=R.layout.loading) {
			destroyAdView();
			layoutId = R.layout.loading;
			setContentView(R.layout.loading);
			resetBoardState();
		}
		loadingDialog.show();
	}

    /**
     * tapX/tapY are screen cells; flipping turns them into board cells, so on a 19 board screen
     * (0,0) is board (18,18). A tap elsewhere cancels a pending preview. In double-tap mode the
     * first legal tap draws a blinking preview at the screen cell and stores the board cell; a
     * second tap on it removes the preview and submits. Submitting takes the remaining clock time,
     * stopping that timer.
     */
    private synchronized void handleBoardTap(int tapX, int tapY) {
		if (gameSession==null) {
			return;
		}
		if (tapX != this.touchCellX || tapY != this.touchCellY) {
			return;
		}
		int boardSize = gameSession.boardSize();
		int x = tapX;
		int y = tapY;
		if (flipped) {
			x = boardSize-1-tapX;
			y = boardSize-1-tapY;
		}
		if (pendingMove[0] >= 0 && (x != pendingMove[0] || y != pendingMove[1])) {
			cancelPendingMove();
			return;
		}
		int side;
		if (isLegalMove(x, y)) {
			side = gameSession.currentSide();
			if (reviewStart >= 0) {
				appendMove(x, y);
			}
			else {
				if (sessionManager.isDoubleTap(gameSession.info.gtype)) {
					if (pendingMove[0] < 0) {
						placeStone(boardSize, tapX, tapY, side + 1, 2);
						pendingMove[0] = x;
						pendingMove[1] = y;
						return;
					} else {
						cancelPendingMove();
					}
				}
				int ms = takeClockRemaining(side);
				String m = KifRecord.notation(side, x, y);
				gameSession.submitMove(m, null, ms);
			}
		}
	}

    /**
     * Board cell of the unconfirmed double-tap stone; [0] is -1 when there is none. Allocated in
     * initResources.
     */
    private int[] pendingMove;

    /**
     * Converts back to screen cells because stoneViews is indexed by screen position, stops the
     * blink and removes the preview; [0] is reset even when nothing was pending.
     */
    private void cancelPendingMove() {
		if (pendingMove[0] >= 0) {
			int x = pendingMove[0];
			int y = pendingMove[1];
			if (flipped) {
				x = boardState.size-1-x;
				y = boardState.size-1-y;
			}
			ImageView v = stoneViews[y][x];
			if (v!=null) {
				v.clearAnimation();
			}
			placeStone(boardState.size, x, y, 0, 0);
		}
		pendingMove[0] = -1;
	}

	/**
	 * Reason digits map as 1 resign, 2 time, 3 disconnect, 4 tko and 6 repetition; any other
	 * reason gives the plain win text. winner 0 is black.
	 */
	private static int getWinReasonText(int winner, int reason) {
		switch (reason) {
		case 1:
			return winner==0? R.string.black_wins_resign : R.string.white_wins_resign;
		case 2:
			return winner==0? R.string.black_wins_timeup : R.string.white_wins_timeup;
		case 3:
			return winner==0? R.string.black_wins_disconnect : R.string.white_wins_disconnect;
		case 4:
			return winner==0? R.string.black_wins_tko : R.string.white_wins_tko;
		case 6:
			return winner==0? R.string.black_wins_repetition : R.string.white_wins_repetition;
		default:
			return winner==0? R.string.black_wins : R.string.white_wins;
		}
	}

	/**
	 * Same reason digits as getWinReasonText, phrased for the viewer's own loss.
	 */
	private static int getLoseReasonText(int reason) {
		switch (reason) {
		case 1:
			return R.string.you_lose_resign;
		case 2:
			return R.string.you_lose_timeup;
		case 3:
			return R.string.you_lose_disconnect;
		case 4:
			return R.string.you_lose_tko;
		case 6:
			return R.string.you_lose_repetition;
		default:
			return R.string.you_lose;
		}
	}

	/**
	 * Same reason digits, phrased for the viewer's own win.
	 */
	private static int getWinReasonTextForSelf(int reason) {
		switch (reason) {
		case 1:
			return R.string.you_win_resign;
		case 2:
			return R.string.you_win_timeup;
		case 3:
			return R.string.you_win_disconnect;
		case 4:
			return R.string.you_win_tko;
		case 6:
			return R.string.you_win_repetition;
		default:
			return R.string.you_win;
		}
	}

	/**
	 * 0 is a draw and 30000 a cancel; otherwise the ten-thousands digit is winner+1, the thousands
	 * digit the reason and the last three digits twice the margin. Example 21015: winner 1
	 * (white), reason 1, lead 7.5, and a nonzero lead picks the "wins by" text over the reason. A
	 * code below 10000 gives winner -1, a draw: 5000 is reason 5, jigo.
	 */
	private static String formatResult(Context context, int resultCode, int mySide) {
		if (resultCode==0) {
			return context.getString(R.string.draw);
		}
		else if (resultCode==30000) {
			return context.getString(R.string.Cancel);
		}
		else {
			int winner = resultCode/10000-1;
			int reason = resultCode%10000/1000;
			float lead = resultCode%1000/2.0f;
			if (winner==-1) {
				if (reason==5) {
					return context.getString(R.string.draw_jigo);
				}
				else if (reason==6) {
					return context.getString(R.string.draw_repetition);
				}
				else {
					return context.getString(R.string.draw);
				}
			}
			else {
				if (mySide==-1) {
					if (lead > 0) {
						return context.getString(winner == 0 ? R.string.black_wins_by : R.string.white_wins_by, lead);
					} else {
						return context.getString(getWinReasonText(winner, reason));
					}
				}
				else if (mySide==winner) {
					if (lead > 0) {
						return context.getString(R.string.you_win_by, lead);
					} else {
						return context.getString(getWinReasonTextForSelf(reason));
					}
				}
				else {
					if (lead > 0) {
						return context.getString(R.string.you_lose_by, lead);
					} else {
						return context.getString(getLoseReasonText(reason));
					}
				}
			}
		}
	}

    /**
     * Keeps the screen on while waiting for a match; view lookups run on every call so counts and
     * labels refresh in place.
     */
    private void showWaitingLayout(String gtype, String phrase, int tcb, int tci) {
		if (layoutId!=R.layout.game_waiting) {
			destroyAdView();
			layoutId = R.layout.game_waiting;
			setContentView(R.layout.game_waiting);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		TextView gtypeLabel = findViewById(R.id.gtype_label);
		TextView phraseLabel = findViewById(R.id.phrase_label);
		TextView timeLabel = findViewById(R.id.time_label);
    	gtypeLabel.setText(GameText.gameTypeName(this, gtype));
    	if (phrase != null) {
	    	phraseLabel.setText(UiUtils.phraseText(this, phrase));
    	}
    	timeLabel.setText(UiUtils.formatTime(this, tcb, tci, 0));
    }

    private void releaseSounds() {
    	if (soundPool != null) {
    		soundPool.release();
    		soundPool = null;
    	}
    }

    /**
     * A new layout discards the old board view, so geometry must be recomputed and stone view
     * references forgotten.
     */
    private void resetBoardState() {
    	lastBoardSize = -1;
    	lastBoardStyle = 0;
    	clearStoneViews();
    }

    /**
     * One timer per side; updateClocks runs at most one, for the side to move, and
     * takeClockRemaining reads and drops it.
     */
    private ClockTimer[] clockTimers;

    /**
     * During a branch past its start the clocks stay at the branch point, since branch moves carry
     * no times; -1 asks for the latest readings.
     */
    private ClockReading[] getClockTicks() {
		int snap = currentMove;
		if (reviewStart >= 0 && snap > reviewStart) {
			snap = reviewStart;
		}
		return gameSession.clockReadings(snap);
	}
	
	/**
	 * -1 follows the latest move as it arrives; otherwise the index of the position shown.
	 */
	private int currentMove = -1;

	/**
	 * Only forgets references without removing views; callers use it when the old board view is
	 * being discarded.
	 */
	private void clearStoneViews() {
    	int i, j;
		for (i=0; i<19; i++) {
			for (j=0; j<19; j++) {
				stoneViews[i][j] = null;
				moveNumberViews[i][j] = null;
			}
		}
    }

	/**
	 * Stepping back before the branch start restarts the branch there. Otherwise moves past the
	 * shown one are trimmed: reviewStart 40 with 5 moves and currentMove 42 removes 3, and the new
	 * move becomes move 43. Point (3,15) is stored as 15*64+3 = 963.
	 */
	private void appendMove(int x, int y) {
		if (currentMove < reviewStart) {
			reviewStart = currentMove;
			reviewMoves.clear();
		}
		else {
			int n = reviewMoves.size()-(currentMove-reviewStart);
			for (int i=0; i<n; i++) {
				reviewMoves.remove(reviewMoves.size()-1);
			}
		}
		reviewMoves.add(y*64+x);
		currentMove++;
		refreshBoard();
	}

	/**
	 * If already in a live game, shows the reconnect dialog with code 99 and joins again.
	 */
	@Override
	public void onGameReady(GameSession session) {
		if (session.isJoined() && !session.info.finished) {
			showDisconnected(99);
			session.joinGame(session.info.gtype, session.info.id, null);
		}
	}

	/**
	 * A single watcher within the first four moves is shown as none.
	 */
	@Override
	public void onWatcherCountChanged(GameSession session, int watchers) {
		if(session.info.finished) return;
		if (watchers==1 && session.moveCount() <= 4) {
			watchers = 0;
		}
		showWatcherCount(watchers);
	}

	/**
	 * Any error message ends the screen once acknowledged.
	 */
	@Override
	public void onErrorMessage(GameSession session, String error) {
		dismissAllDialogs();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(error);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	public void kifGoFirst(View v){
		goToMove(0);
	}

	/**
	 * In a live game -1 resumes following new moves instead of freezing on the current last index.
	 */
	public void kifGoLast(View v){
		int last = getLastMoveIndex();
		goToMove(gameSession.info.finished || reviewStart>=0 ? last : -1);
	}

	/**
	 * Nothing happens while following (-1); stepping onto the last move of a live game switches
	 * back to following.
	 */
	public void kifGoNext(View v){
		int last = getLastMoveIndex();
		if (currentMove != -1 && currentMove < last) {
			int newMove = currentMove + 1;
			goToMove(gameSession.info.finished || newMove < last || reviewStart >= 0 ? newMove : -1);
		}
	}

	/**
	 * From following, steps to one before the last: 120 moves gives 119.
	 */
	public void kifGoPrev(View v){
		if (currentMove==0) {
			return;
		}
		int last = getLastMoveIndex();
		goToMove(currentMove == -1 ? last - 1 : currentMove - 1);
	}

	/**
	 * In review the branch end, such as reviewStart 40 plus 3 moves gives 43; otherwise the
	 * session's move count.
	 */
	private int getLastMoveIndex() {
		return reviewStart >= 0 ? reviewStart + reviewMoves.size() : gameSession.moveCount();
	}

	/**
	 * Redraws only when the index changes, and clocks follow the shown move.
	 */
	private void goToMove(int newMove) {
		if (currentMove != newMove) {
			currentMove = newMove;
			refreshBoard();
			refreshClockDisplay();
		}
	}

	/**
	 * A joined live game is joined again with a progress indicator; a failed join reloads from the
	 * intent.
	 */
	@Override
	public void onJoinResult(GameSession session) {
		dismissAllDialogs();
		if (session.isJoined()) {
			if (!session.info.finished) {
				UiUtils.showProgress(this);
				session.joinGame(session.info.gtype, session.info.id, null);
			}
		}
		else {
			UiUtils.showProgress(this);
			loadGameFromIntent();
		}
	}

	@Override
	public void onGameFinished(GameSession session) {
		dismissAllDialogs();
		UiUtils.showMessage(this, R.string.game_is_finished);
	}

	/**
	 * "frozen:<seconds>" shows the freeze length; unknown codes fall through to the require_high
	 * parser.
	 */
	@Override
	public void onServerError(GameSession session, String errorCode) {
		dismissAllDialogs();
		switch (errorCode) {
			case "life":
				UiUtils.showMessage(this, R.string.no_life);
				break;
			case "user":
				showUserError();
				break;
			case "version":
				UiUtils.showAlert(this, 0, getString(R.string.need_upgrade));
				break;
			default:
				Pattern pat = Pattern.compile("frozen:([0-9]+)");
				Matcher m = pat.matcher(errorCode);
				if (m.find()) {
					int secs = Integer.parseInt(m.group(1));
					UiUtils.showAlert(this, 0,
							getString(R.string.frozen_for_format,
							UiUtils.formatDuration(secs)));
				}
				else {
					showRequireHighError(errorCode);
				}
				break;
		}
	}

	/**
	 * Leaving the result screen rebuilds the board layout, so old stone references are dropped
	 * first.
	 */
	public void onClickCloseResult(View v){
		interstitialPending = false;
		clearStoneViews();
		showGameView(false);
		refreshPlayers();
	}

	public synchronized void onClickMenuButton(View v){
		PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        Menu menu = popup.getMenu();
        buildOptionsMenu(menu);
		popup.show();
	}

	private void onMenuBuiltNoop(Menu menu) {
	}

	/**
	 * Mirrors onPrepareOptionsMenu and adds nothing until joined. Editing is offered only outside
	 * "tsuitate", off the result screen, for finished or spectated games and outside review.
	 */
	private void buildOptionsMenu(Menu menu) {
		if (gameSession==null || !gameSession.isJoined()) {
			return;
		}
		if (gameSession.info.finished || gameSession.mySide==-1) {
			menu.add(0, R.id.action_tweet, 0, R.string.action_tweet);
		}
		if (gameSession.info.finished) {
			menu.add(0, R.id.action_send_kif, 0, R.string.action_send_kif);
		}
		if (!gameSession.info.gtype.equals("tsuitate")) {
			if (layoutId != R.layout.game_result) {
				if (gameSession.info.finished || gameSession.mySide==-1) {
					if (reviewStart<0) {
						menu.add(0, R.id.action_edit_kif, 0, R.string.action_edit_kif);
					}
				}
			}
		}
		if (gameSession.info.finished || gameSession.mySide==-1) {
			if (reviewStart>=0) {
				menu.add(0, R.id.action_stop_edit_kif, 0, R.string.action_stop_edit_kif);
			}
		}
        boolean sfxOn = prefs.getBoolean("gameSFX", true);
		if (layoutId != R.layout.game_result) {
			if (!sfxOn) {
				menu.add(0, R.id.action_turn_on_sfx, 0, R.string.action_turn_on_sfx);
			}
		}
		if (layoutId != R.layout.game_result) {
			if (sfxOn) {
				menu.add(0, R.id.action_turn_off_sfx, 0, R.string.action_turn_off_sfx);
			}
		}
		if (layoutId==R.layout.game_watch) {
			menu.add(0, R.id.action_flip_board, 0, R.string.action_flip_board);
		}
		if (gameSession.info.finished) {
			menu.add(0, R.id.action_show_result, 0, R.string.action_show_result);
		}
		if (gameSession.info.finished || gameSession.mySide==-1) {
			menu.add(0, R.id.action_go_to_top, 0, R.string.action_go_to_top);
		}
		onMenuBuiltNoop(menu);
	}

	/**
	 * Starts the chooser only when some app handles the mail intent; its title is empty.
	 */
	private void sendKifByEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, gameSession.mailSubject(this));
		intent.putExtra(Intent.EXTRA_TEXT, gameSession.kifText());
		Intent chooser = Intent.createChooser(intent, "");
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(chooser);
		}
	}

	/**
	 * Saves gameSFX on confirmation; both play methods read it each time.
	 */
	private void confirmSfxToggle(final boolean on) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(on ? R.string.are_you_sure_turn_on_sfx : R.string.are_you_sure_turn_off_sfx);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("gameSFX", on);
				editor.apply();
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return handleMenuItem(item);
	}

	/**
	 * With no increment (tci 0) the reported time is one second less, floored at 1 ms: 30500
	 * becomes 29500 and 800 becomes 1.
	 */
	public synchronized void onClickPass(View v){
		if (!gameSession.isMyTurn()) {
			return;
		}
		int s = gameSession.currentSide();
		int ms = takeClockRemaining(s);
		if (gameSession.info.tci==0) {
			ms -= 1000;
			if (ms < 1) ms = 1;
		}
		String m = KifRecord.passNotation(s);
		gameSession.submitMove(m, null, ms);
	}
	
	/**
	 * Clock time is taken when the confirmation is accepted, not when the dialog opens.
	 */
	public synchronized void onClickResign(View v){
		if (!gameSession.isMyTurn() || gameSession.info.finished) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.are_you_sure_resign);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				int s = gameSession.currentSide();
				int t = takeClockRemaining(s);
				gameSession.resign(t);
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	/**
	 * Pixels become cells by subtracting the origin, dividing by the cell size, adding touchOffset
	 * 0.4 and flooring. With cell 40 and origin 20, x pixel 95 gives 1.875+0.4 floored to 2, and
	 * pixel 75 gives 1.775 floored to 1.
	 */
	public void onBoardTouch(MotionEvent event) {
    	if (gameSession==null || !gameSession.isJoined()) {
    		return;
    	}
    	if (inputLocked) {
    		return;
    	}
		float xx = event.getX();
		float yy = event.getY();
		xx = (xx-boardOriginX)/cellWidth;
		yy = (yy-boardOriginY)/cellHeight;
		int tapX = (int)(Math.floor(xx+touchOffset));
		int tapY = (int)(Math.floor(yy+touchOffset));

		// DOWN records the cell, MOVE keeps the highlight only on that cell, and UP acts.
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				this.touchCellX = tapX;
				this.touchCellY = tapY;
				showTouchHighlight(tapX, tapY);
				break;
			case MotionEvent.ACTION_UP:
				removeHighlight();
				if (layoutId==R.layout.game_watch) {
					if (reviewStart<0) {
						// Outside review the watch board pages moves: a release left of cell 3
						// steps back, right of cell 5 steps forward, between does nothing.
						if (xx < 3) {
							kifGoPrev(null);
						}
						else if (xx > 5) {
							kifGoNext(null);
						}
					}
					else {
						// handleBoardTap itself compares with the DOWN cell in review.
						handleBoardTap(tapX, tapY);
					}
				}
				else {
					if (tapX == touchCellX && tapY == touchCellY) {
						handleBoardTap(tapX, tapY);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (this.touchCellX == tapX && this.touchCellY == tapY) {
					showTouchHighlight(tapX, tapY);
				}
				else {
					removeHighlight();
				}
				break;
		}
	}

	/**
	 * Safe to call repeatedly; markerShown guards against removing unattached lines.
	 */
	private void removeHighlight() {
		if (markerShown) {
			boardView.removeView(hLine);
			boardView.removeView(vLine);
			markerShown = false;
		}
	}

	@Override
	public void onMaintenance(GameSession session) {
		dismissAllDialogs();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.maintenance);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton) {
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	public void onGameEvent(GameSession session, GameSession.GameEvent event) {
	}

	/**
	 * Removing the id makes loadGameFromIntent request a new game of the same type instead of
	 * rejoining, and exitEditMode drops any review branch.
	 */
	public void onClickPlayNow(View v){
		interstitialPending = false;
		if (!sessionManager.isLoggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
		}
		else {
			getIntent().removeExtra("id");
			showPositionLayout();
			exitEditMode();
			loadGameFromIntent();
		}
	}

	public void onClickTweetGame(View v){
		interstitialPending = false;
		tweetGame();
	}

	@Override
	public void onGameClosed(GameSession session) {
	}

	/**
	 * The tag is "gtype;userId", set by updatePlayerLabels and showResultScreen.
	 */
	public void onClickPlayer(View v) {
    	if (gameSession==null) {
    		return;
    	}
		String[] tokens = ((String)v.getTag()).split(";", 0);
		String gtype = tokens[0];
		String userId = tokens[1];
		// don't open one's own profile during a game
    	if (gameSession.isJoined() && !gameSession.info.finished) {
    		if (userId.equals(sessionManager.userId)) {
    			return;
    		}
    	}
		openUserProfile(gtype, userId);
	}

	private void openUserProfile(String gtype, String userId) {
		interstitialPending = false;
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("gtype", gtype);
		intent.putExtra("id", userId);
		// pass the token when viewing one's own profile
		if (sessionManager.isLoggedIn() && sessionManager.userId.equals(userId)) {
			intent.putExtra("token", sessionManager.token);
		}
		startActivity(intent);
	}

	/**
	 * score is "score/wins/losses/draws/diff" and rank is "rank/players" with rank from 0, shown
	 * plus one. "12/5/2/1/-1.5" gives "12(-1.5)". A missing score or rank shows nothing.
	 */
	@Override
	public void onTournamentScore(final GameSession session, final Map<String,String> map) {
		String name = map.get("name");
		name = UiUtils.formatName(this, name);
		String scoreStr = map.get("score");
		if (scoreStr==null) {
			return;
		}
		String[] tokens = scoreStr.split("/", -1);
		int score = Integer.parseInt(tokens[0]);
		double diff = Double.parseDouble(tokens[4]);
		String scoreAndDiff = score+"("+String.format(Locale.ENGLISH, diff >= 0 ? "+%.1f" : "%.1f", diff)+")";
		int wins = Integer.parseInt(tokens[1]);
		int loses = Integer.parseInt(tokens[2]);
		int draws = Integer.parseInt(tokens[3]);
		String rankStr = map.get("rank");
		if (rankStr==null) {
			return;
		}
		String[] ranks = rankStr.split("/");
		int rank = Integer.parseInt(ranks[0]);
		int numPlayers = Integer.parseInt(ranks[1]);
		String rate = UiUtils.winRate(wins, loses, draws);
		StringBuilder sb = new StringBuilder();
		sb.append(name).append("\n");
		sb.append(scoreAndDiff).append("\n");
		sb.append(getString(R.string.rankAmongFormat, rank+1, numPlayers)).append("\n");
		sb.append(getString(R.string.win_loss_format, wins, loses, draws, rate));
		final Context ctx = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.tournament_score_update);
		builder.setMessage(new String(sb));
    	builder.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton) {		
				Intent intent = new Intent(ctx, TournActivity.class);
				intent.putExtra("id", map.get("id"));
				startActivity(intent);
			}
		});
    	builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton) {
			}
		});
		builder.create().show();
	}

	@Override
	public void onDisconnectCount(GameSession session, int count) {
		if (session==null || !session.isJoined() || session.info.finished) {
			return;
		}
		showDisconnected(count);
	}
	
	@Override
	public void onWaitingCount(GameSession session, String gtype, int waiting) {
		dismissAllDialogs();
		TextView tv = findViewById(R.id.waiting_num);
		if (tv!=null) {
			tv.setText(getString(R.string.waiting_num, waiting));
		}
	}

	/**
	 * Despite the name, this ends the game display: both timers stop, a following view is pinned
	 * to the final move, the board fades to 0.7 over 1200 ms, then the result screen fades in over
	 * 1200 ms. A player always gets an interstitial, since Math.random() is below 1, and a
	 * spectator about one time in 20, 4800 ms later.
	 */
	@Override
	public void onGameStarted(final GameSession session) {
		dismissAllDialogs();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	for (int i=0; i<2; i++) {
    		takeClockRemaining(i);
    	}
		if (currentMove==-1) {
			currentMove = session.moveCount();
		}
		showGameView(true);
		refreshPlayers();
    	// fade out board before showing the result
    	final AlphaAnimation aa = new AlphaAnimation(1f, 0.7f); 
    	aa.setDuration(1200);
    	contentView.startAnimation(aa);
    	final Handler h = new Handler();
		Timer tick = new Timer(false);
		tick.schedule(new TimerTask() {
			public void run() {
				h.post(new Runnable() {
					public void run() {
						showResultScreen(1200);
					}
				});
			}
		}, 1200);
        if (session.mySide >= 0 && Math.random()*1 < 1 || session.mySide < 0 && Math.random()*20 < 1) {
        	interstitialPending = true;
        	scheduleInterstitial(4800);
        }
		onSyncNoop(session);
	}

	private void onSyncNoop(GameSession session) {
	}

	/**
	 * Storing the id in the intent lets onStart rejoin this game after a stop; the screen stays on
	 * only during a live game.
	 */
	@Override
	public void onGameJoined(GameSession session) {
    	dismissAllDialogs();
    	lastAlertSeconds = 0;
		if (session.isJoined()) {
			getIntent().putExtra("id", session.info.id);
			if (!session.info.finished) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		handleGameStateChange();
	}

	/**
	 * Stops the running clock of the side to move when that side left: for a player only while
	 * waiting on the opponent, for a spectator always.
	 */
	@Override
	public void onOpponentDisconnected(Map<String,String> map) {
		dismissAllDialogs();
		if (gameSession.mySide >= 0) {
    		if (!gameSession.isMyTurn()) {
    			showDisconnectNotice(R.string.opponent_is_disconnected, 0);
    			takeClockRemaining(gameSession.currentSide());
    		}
    	}
		if (gameSession.mySide == -1) {
			showDisconnectNotice(R.string.player_is_disconnected, 0);
			takeClockRemaining(gameSession.currentSide());
		}
	}

	@Override
	public void onGameUpdated(GameSession session) {
    	dismissAllDialogs();
    	showGameView(false);
		refreshPlayers();
	}


	/**
	 * A finished game still following gets the result screen, and white sees it flipped
	 * afterwards. A live player follows the latest move; with no moves yet the start dialog shows,
	 * otherwise the board.
	 */
	private void handleGameStateChange() {
		if (gameSession.isJoined()) {
			if (gameSession.info.finished && currentMove==-1) {
				showResultScreen(0);
				if (gameSession.mySide==1) {
					flipped = true;
				}
			}
			else {
				if (!gameSession.info.finished && gameSession.mySide >= 0) {
					currentMove = -1;
				}
				if (gameSession.moveCount()==0) {
					showGameStartDialog();
				}
				else {
					startDialogShownAt = 0;
					showGameView(false);
					refreshPlayers();
				}
			}
		}
		else {
			startDialogShownAt = 0;
		}
	}

	/**
	 * Returns to the branch start position and clears the branch.
	 */
	private void exitEditMode() {
		currentMove = reviewStart;
		reviewStart = -1;
		reviewMoves.clear();
		refreshBoard();
    	if (layoutId==R.layout.game_watch) {
    		moveNotation.setBackgroundResource(R.drawable.rounder_corner);
    	}
	}

	/**
	 * Players in a live game cannot review. When the session has no move record at the chosen
	 * index and it is above 0, the branch starts one move earlier. Buttons are set here directly
	 * since refreshBoard is not called.
	 */
	private void enterEditMode() {
		if (!gameSession.info.finished && gameSession.mySide >= 0) {
			return;
		}
		reviewStart = currentMove==-1? gameSession.moveCount() : currentMove;
		String m = currentMoveNotation();
		if (m == null && reviewStart > 0) {
			reviewStart--;
		}
		currentMove = reviewStart;
		kifFirstButton.setEnabled(currentMove > 0);
		kifPrevButton.setEnabled(currentMove > 0);
		kifNextButton.setEnabled(false);
		kifLastButton.setEnabled(false);
		moveNotation.setBackgroundColor(0xffffff80);
	}

	/**
	 * The dialog closes after 2000 ms or on its button, and both paths briefly lock input. The
	 * time stamped at the end lets updateClocks hold the clock while it shows.
	 */
	private void showGameStartDialog() {
		final Dialog dialog = new Dialog(this);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.game_game);
    	TextView senteName = dialog.findViewById(R.id.sente_name);
    	TextView goteName = dialog.findViewById(R.id.gote_name);
    	TextView senteDan = dialog.findViewById(R.id.sente_dan);
    	TextView goteDan = dialog.findViewById(R.id.gote_dan);
    	TextView senteRating = dialog.findViewById(R.id.sente_rating);
    	TextView goteRating = dialog.findViewById(R.id.gote_rating);
		TextView handicapTypeLabel = dialog.findViewById(R.id.handicap_type_label);
    	final Button closeButton = dialog.findViewById(R.id.close_button);
    	closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				lockInputBriefly();
			}
		});
    	// Ratings are hidden only for the opponent, only in a live game, and only when hideOpponentStats
    	// is set.
    	boolean hide0 = sessionManager.hideOpponentStats && !gameSession.info.finished && gameSession.mySide==1;
    	boolean hide1 = sessionManager.hideOpponentStats && !gameSession.info.finished && gameSession.mySide==0;
    	senteName.setText(gameSession.info.players[0].name);
		senteDan.setText(hide0? "-" : UiUtils.formatDan(this, gameSession.info.players[0].dan, false));
    	senteRating.setText(hide0? "-" : ""+(int)gameSession.info.players[0].rating);
    	if (!hide0) {
    		senteName.setTextColor(UiUtils.colorForRank(UiUtils.rankIndex(gameSession.info.players[0].rating)));
    	}
    	goteName.setText(gameSession.info.players[1].name);
		goteDan.setText(hide1? "-" : UiUtils.formatDan(this, gameSession.info.players[1].dan, false));
		goteRating.setText(hide1? "-" : ""+(int)gameSession.info.players[1].rating);
    	if (!hide1) {
    		goteName.setTextColor(UiUtils.colorForRank(UiUtils.rankIndex(gameSession.info.players[1].rating)));
    	}
		if (gameSession.info.position.handicap != null) {
			handicapTypeLabel.setText(R.string.handicap_game);
		}
		else {
			handicapTypeLabel.setText("");
		}
		dialog.show();
		final Handler h = new Handler();
    	Timer tick = new Timer(false);
    	tick.schedule(new TimerTask() {
       		public void run() {
       			h.post(new Runnable() {
    	    		public void run() {
    	    			dialog.dismiss();
    	    			lockInputBriefly();
           			}
           		});
        	} 
    	}, 2000);
    	startDialogShownAt = System.currentTimeMillis();
    }

	/**
	 * reviewStart and reviewMoves are set before any layout, and initResources allocates the
	 * arrays clearStoneViews and cancelPendingMove use.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		loadingDialog = new ProgressDialog(this, R.style.MyTheme);
		loadingDialog.setCancelable(true);
		loadingDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		loadingDialog.setIndeterminate(true);
		reconnectDialog = new ProgressDialog(this);
		reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		clockTimers = new ClockTimer[2];
		reviewStart = -1;
		reviewMoves = new ArrayList<Integer>();
		loadInterstitialAd();
		initResources();
	}

	/**
	 * A non-empty id shows loading and joins; otherwise the waiting screen shows and a new game is
	 * requested when a type is known, falling back to the joined session's type. The listener is
	 * registered only when the session is first fetched.
	 */
	private void loadGameFromIntent() {
		Intent intent = getIntent();
		String gtype = intent.getStringExtra("gtype");
		String id = intent.getStringExtra("id");
		String phrase = intent.getStringExtra("phrase");
		int tcb = intent.getIntExtra("customTcb", 0);
		int tci = intent.getIntExtra("customTci", 0);
		if (id == null && gtype == null) {
			if (gameSession != null && gameSession.isJoined()) {
				gtype = gameSession.info.gtype;
			}
		}
		if (id != null && !id.equals("")) {
			showLoadingLayout();
		}
		else {
			showWaitingLayout(gtype, phrase, tcb, tci);
		}
		if (gameSession == null) {
			gameSession = GameSession.getInstance();
			gameSession.addListener(this);
		}
		if (id == null) {
			if (gtype != null) {
				gameSession.requestGame(gtype, phrase, tcb, tci, 0, null, null);
			}
		}
		else {
			gameSession.joinGame(gtype, id, phrase);
		}
	}

	/**
	 * Stops both timers, leaves the game and unregisters; afterwards gameSession is null, so later
	 * callbacks return early.
	 */
	private synchronized void saveAndDetach() {
    	for (int i=0; i<2; i++) {
    		takeClockRemaining(i);
    	}
    	String id = getIntent().getStringExtra("id");
    	if (gameSession != null) {
    		gameSession.leaveGame(id, sessionManager.userId, sessionManager.token);
			gameSession.removeListener(this);
    		gameSession = null;
    	}
    }

	/**
	 * Row 0 shows player 1 when flipped. A rating is hidden for the opponent only in a live game
	 * with hideOpponentStats set, and an icon is set only when its row's side changes.
	 */
	private void updatePlayerLabels() {
		GameSession.PlayerInfo[] pis = gameSession.info.players;
		GameSession.PlayerInfo pi0 = pis[flipped? 1 : 0];
		GameSession.PlayerInfo pi1 = pis[flipped? 0 : 1];

		boolean hide0 = sessionManager.hideOpponentStats && !gameSession.info.finished && gameSession.mySide==(flipped? 0 : 1);
		boolean hide1 = sessionManager.hideOpponentStats && !gameSession.info.finished && gameSession.mySide==(flipped? 1 : 0);
		player0Name.setText(formatPlayerName(this, pi0, hide0));
		player1Name.setText(formatPlayerName(this, pi1, hide1));

		String player0Tag = gameSession.info.gtype+";"+pi0.id;
		String player1Tag = gameSession.info.gtype+";"+pi1.id;
		player0Name.setTag(player0Tag);
		player1Name.setTag(player1Tag);
		int side0 = flipped? 1 : 0;
		int side1 = 1-side0;
		if (player0Side != side0) {
			player0Color.setImageDrawable(side0 == 0 ? blackIcon : whiteIcon);
			player0Side = side0;
		}
		if (player1Side != side1) {
			player1Color.setImageDrawable(side1 == 0 ? blackIcon : whiteIcon);
			player1Side = side1;
		}
	}

	/**
	 * Returns remaining ms and discards the timer, so a second call for the same side returns 0;
	 * calling it for both sides stops all clocks.
	 */
	private int takeClockRemaining(int side) {
		int time = 0;
		if (clockTimers==null || clockTimers[side]==null) {
			return time;
		}
		time = (int) clockTimers[side].remaining();
		clockTimers[side] = null;
		return time;
	}

	/**
	 * Deferred until measured. A live player sees the board from their own color, so white is
	 * flipped.
	 */
	private synchronized void refreshPlayers() {
		if (gameSession==null) {
			return;
		}
		if (boardPixelWidth==0) {
			pendingPlayerUpdate = true;
			return;
		}
		pendingPlayerUpdate = false;
		if (!gameSession.info.finished) {
			if (gameSession.mySide >= 0) {
				flipped = gameSession.mySide == 1;
			}
		}
		updatePlayerLabels();
		refreshBoard();
		if (!gameSession.info.finished) {
			updateClocks();
		}
		else {
			refreshClockDisplay();
			if (layoutId==R.layout.game_watch) {
				int resultCode = gameSession.resultCode();
				statusText.setText(formatResult(this, resultCode, gameSession.mySide));
			}
		}
    }
	
	/**
	 * Only on my turn for the side to move with a running timer; the consumed remaining time goes
	 * to the session.
	 */
	private synchronized void commitClockTime(int side) {
		if (gameSession==null || !gameSession.isMyTurn()) {
			return;
		}
		if (side != gameSession.currentSide()) {
			return;
		}
		if (clockTimers[side]==null) {
			return;
		}
		int ms = takeClockRemaining(side);
		gameSession.commitClock(side, ms);
	}
	
	/**
	 * rem is in seconds. Above 10 seconds only 30 and each whole minute alert, with a toast and
	 * sound; at 10 or less every new second plays the sound. lastAlertSeconds keeps one value from
	 * alerting twice.
	 */
	private void announceRemainingTime(long rem) {
		if (rem == lastAlertSeconds) {
			return;
		}
		String toast = null;
		boolean doNotice = true;
		if (rem > 10) {
			if (rem == 30) {
				toast = getString(R.string.remsec_alert_format, rem);
			}
			else if (rem % 60 == 0) {
				toast = getString(R.string.remmin_alert_format, rem/60);
			}
			else {
				doNotice = false;
			}
		}
		if (doNotice || toast != null) {
			lastAlertSeconds = rem;
		}
		if (toast != null) {
			Toast t = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}
		if (doNotice) {
			playNoticeSound();
		}
	}

	private void toggleFlip() {
		flipped = !flipped;
		updatePlayerLabels();
		refreshClockDisplay();
		refreshBoard();
	}

	/**
	 * Reading i goes to display slot 1-i when flipped.
	 */
	private void refreshClockDisplay() {
		ClockReading[] times = getClockTicks();
		for (int i=0; i<2; i++) {
			showClockTime(flipped? 1-i : i, times[i]);
		}
	}

	/**
	 * Players with hideWatcherCount see a blank status; a zero count also shows blank.
	 */
	private void showWatcherCount(int count) {
		if (boardPixelWidth==0) {
			pendingWatcherCount = count;
			return;
		}
		pendingWatcherCount = -1;
		if (gameSession.mySide >= 0 && sessionManager.hideWatcherCount) {
			statusText.setText("");
			return;
		}
		if (layoutId==R.layout.game_position || layoutId==R.layout.game_watch) {
			statusText.setText(count != 0 ? getString(R.string.watchers, count) : "");
		}
	}

	/**
	 * Shows and stops both clocks from the latest readings, then starts a timer for the side to
	 * move unless the game is local. If that player has left, a notice shows instead and no timer
	 * starts. Dialog shown at t, now t+1500: counting starts at t+4000.
	 */
	private synchronized void updateClocks() {
		final int side = gameSession.currentSide();
		long now = System.currentTimeMillis();
		// the clock starts once the game start dialog has been shown
		final long startTime = startDialogShownAt>0 && now-startDialogShownAt<4000 ? startDialogShownAt+4000 : now;
		final ClockReading[] times = gameSession.clockReadings(-1);
		for (int i=0; i<2; i++) {
			showClockTime(flipped? 1-i : i, times[i]);
			takeClockRemaining(i);
		}
		final GameSession.PlayerInfo pi = gameSession.player(side);
		if (!gameSession.info.local) {
			if (pi.left != 0) {
				if (!gameSession.isMyTurn()) {
					if (gameSession.mySide >= 0) {
						showDisconnectNotice(R.string.opponent_is_disconnected, 0);
					} else {
						showDisconnectNotice(R.string.player_is_disconnected, 0);
					}
				}
			} else {
				clockTimers[side] = new ClockTimer(startTime, new Runnable() {
					public void run() {
						if (gameSession == null) return;
						long elapsed = System.currentTimeMillis()-startTime;
						// A player watching the opponent's clock sees it one second behind: 3500
						// ms elapsed shows as 2500, and under 1000 shows 0.
						if (gameSession.mySide >= 0 && !gameSession.isMyTurn()) {
							if (side == gameSession.currentSide()) {
								elapsed = elapsed >= 1000 ? elapsed-1000 : 0;
							}
						}
						ClockReading ct = times[side].withElapsed(elapsed);
						showClockTime(flipped? 1-side : side, ct);
						// Only on my own turn: expiry commits the time, and remaining plus grace
						// in whole seconds is announced when my clock sits in slot 0.
						if (gameSession.isMyTurn() && side == gameSession.currentSide()) {
							if (ct.isExpired()) {
								commitClockTime(side);
							}
							long rem = ct.remainingMs + ct.graceMs;
							long rs = rem / 1000;
							if ((flipped ? 1 - side : side) == 0) {
								announceRemainingTime(rs);
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Shows mm:ss of remainingMs only, clamped at 0: 125900 ms gives "02:05".
	 */
	private void showClockTime(int side, ClockReading reading) {
		if (layoutId==R.layout.game_position || layoutId==R.layout.game_watch) {
			TextView clockView = side == 0? clock0 : clock1;
			if (clockView != null) {
				long rem = reading.remainingMs;
				rem /= 1000;
				if (rem < 0) {
					rem = 0;
				}
				clockView.setText(String.format(Locale.US, "%02d:%02d", rem / 60, rem % 60));
			}
		}
	}

	/**
	 * Last second value alerted; onGameJoined resets it to 0.
	 */
	private long lastAlertSeconds;

	/**
	 * Board style picks the icon set; board stones reuse the row icons, and the last-move variants
	 * come from the same set.
	 */
	private void initResources() {
    	pendingMove = new int[]{-1, -1};
		stoneViews = new ImageView[19][19];
		moveNumberViews = new TextView[19][19];
		Resources res = getResources();
		int style = sessionManager.boardStyle;
		if (style==0) {
			blackIcon = ResourcesCompat.getDrawable(res, R.drawable.black_clam, null);
			whiteIcon = ResourcesCompat.getDrawable(res, R.drawable.white_clam, null);
		    blackLastStone = ResourcesCompat.getDrawable(res, R.drawable.black_last_clam, null);
		    whiteLastStone = ResourcesCompat.getDrawable(res, R.drawable.white_last_clam, null);
		}
		else if (style==1) {
			blackIcon = ResourcesCompat.getDrawable(res, R.drawable.black_s, null);
			whiteIcon = ResourcesCompat.getDrawable(res, R.drawable.white_s, null);
		    blackLastStone = ResourcesCompat.getDrawable(res, R.drawable.black_last_s, null);
		    whiteLastStone = ResourcesCompat.getDrawable(res, R.drawable.white_last_s, null);
		}
		else if (style==2) {
			blackIcon = ResourcesCompat.getDrawable(res, R.drawable.black, null);
			whiteIcon = ResourcesCompat.getDrawable(res, R.drawable.white, null);
		    blackLastStone = ResourcesCompat.getDrawable(res, R.drawable.black_last, null);
		    whiteLastStone = ResourcesCompat.getDrawable(res, R.drawable.white_last, null);
		}
		else {
			blackIcon = ResourcesCompat.getDrawable(res, R.drawable.black_g, null);
			whiteIcon = ResourcesCompat.getDrawable(res, R.drawable.white_g, null);
		    blackLastStone = ResourcesCompat.getDrawable(res, R.drawable.black_last_g, null);
		    whiteLastStone = ResourcesCompat.getDrawable(res, R.drawable.white_last_g, null);
		}
	    blackStone = blackIcon;
	    whiteStone = whiteIcon;
	    markerShown = false;
		hLine = new View(this);
		hLine.setBackgroundColor(Color.RED);
		vLine = new View(this);
		vLine.setBackgroundColor(Color.RED);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.game, menu);
		return true;
	}

	/**
	 * prefs must be loaded before loading the game, since callbacks read gameSFX.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		onCreateNoop();
    	loadGameFromIntent();
	}
	
	/**
	 * Same visibility rules as buildOptionsMenu, applied to the inflated items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gameSession==null || !gameSession.isJoined()) {
			return super.onPrepareOptionsMenu(menu);
		}
		menu.findItem(R.id.action_tweet).setVisible(gameSession.info.finished || gameSession.mySide==-1);
		menu.findItem(R.id.action_send_kif).setVisible(gameSession.info.finished);
		menu.findItem(R.id.action_edit_kif).setVisible(!gameSession.info.gtype.equals("tsuitate") && layoutId!=R.layout.game_result && (gameSession.info.finished || gameSession.mySide==-1) && reviewStart<0);
		menu.findItem(R.id.action_stop_edit_kif).setVisible((gameSession.info.finished || gameSession.mySide==-1) && reviewStart>=0);
        boolean sfxOn = prefs.getBoolean("gameSFX", true);
		menu.findItem(R.id.action_turn_on_sfx).setVisible(layoutId != R.layout.game_result && !sfxOn);
		menu.findItem(R.id.action_turn_off_sfx).setVisible(layoutId != R.layout.game_result && sfxOn);
		menu.findItem(R.id.action_flip_board).setVisible(layoutId==R.layout.game_watch);
		menu.findItem(R.id.action_go_to_top).setVisible(gameSession.info.finished || gameSession.mySide==-1);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each stop leaves the game; onStart rejoins through the id kept in the intent.
	 */
	@Override
    protected void onStop(){
   		super.onStop();
   		dismissAllDialogs();
    	saveAndDetach();
    	dismissPromoteDialog();
    }

	/**
	 * The sound pool is released here and rebuilt in onResume.
	 */
	@Override
    public void onPause(){
		if (adView != null) {
			adView.pause();
		}
    	UiUtils.setActivityVisible(this, false);
		releaseSounds();
    	super.onPause();
    }

	@Override
    public void onResume(){
    	super.onResume();
		if (adView != null) {
			adView.resume();
		}
		UiUtils.setActivityVisible(this, true);
		initSounds();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	private void dismissPromoteDialog() {
		if (promoteDialog != null) {
			promoteDialog.dismiss();
			promoteDialog = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item);
	}
	
    /**
     * With delay above 0 the inflated result view fades in over delay ms. A promoted player's dan
     * blinks. The congrats dialog shows on promotion or, in a game with no phrase, on a win making
     * oldW+1 a multiple of 100: oldW 99 gives newDan 100, shown as a win count since values of 50
     * or more use win_format. -9999 means no dialog.
     */
    private void showResultScreen(final long delay) {
    	if (gameSession==null) {
    		return;
    	}
    	for (int i=0; i<2; i++) {
    		takeClockRemaining(i);
    	}
    	int resultCode = gameSession.resultCode();
		int winner = resultCode/10000-1;
		if (layoutId!=R.layout.game_result) {
			layoutId = R.layout.game_result;
			resetBoardState();
			destroyAdView();
			if (delay > 0) {
				LayoutInflater li = getLayoutInflater();
				View contentView = li.inflate(R.layout.game_result, null, false);
				AlphaAnimation aa = new AlphaAnimation(0f, 1f);
				aa.setDuration(delay);
				contentView.startAnimation(aa);
				setContentView(contentView);
			}
			else {
				setContentView(layoutId);
			}
		}
		setupResultBanner();
		GameSession.PlayerInfo[] pis = gameSession.info.players;
		GameSession.PlayerInfo pi0 = pis[0];
		GameSession.PlayerInfo pi1 = pis[1];
		GameSession.PlayerInfo myPi = null;
		if (gameSession.mySide>=0) {
			myPi = pis[gameSession.mySide];
		}
		TextView senteName = findViewById(R.id.sente_name);
		TextView goteName = findViewById(R.id.gote_name);
		TextView senteDan = findViewById(R.id.sente_dan);
		TextView goteDan = findViewById(R.id.gote_dan);
		TextView senteRating = findViewById(R.id.sente_rating);
		TextView goteRating = findViewById(R.id.gote_rating);
		TextView reportButton = findViewById(R.id.report_button);
		senteName.setText(pi0.name);
		senteName.setTextColor(UiUtils.colorForRank(UiUtils.rankIndex(pi0.newR)));
		goteName.setText(pi1.name);
		goteName.setTextColor(UiUtils.colorForRank(UiUtils.rankIndex(pi1.newR)));
		String player0Tag = gameSession.info.gtype+";"+pi0.id;
		String player1Tag = gameSession.info.gtype+";"+pi1.id;
		senteName.setTag(player0Tag);
		goteName.setTag(player1Tag);
		if (pi0.newD > pi0.oldD) {
			Animation aa = new AlphaAnimation(1f, 0.1f); 
			aa.setDuration(1000);
			aa.setStartOffset(600);
			aa.setRepeatMode(Animation.REVERSE);
			aa.setRepeatCount(100);
			senteDan.startAnimation(aa);
		}
		if (pi1.newD > pi1.oldD) {
			Animation aa = new AlphaAnimation(1f, 0.1f); 
			aa.setDuration(1000);
			aa.setStartOffset(600);
			aa.setRepeatMode(Animation.REVERSE);
			aa.setRepeatCount(100);
			goteDan.startAnimation(aa);
		}
		senteDan.setText(UiUtils.formatDan(this, pi0.newD, false));
		goteDan.setText(UiUtils.formatDan(this, pi1.newD, false));
		senteRating.setText(formatScoreChange(pi0.oldR, pi0.newR));
		goteRating.setText(formatScoreChange(pi1.oldR, pi1.newR));
		TextView resultText = findViewById(R.id.result_str);
		resultText.setText(formatResult(this, resultCode, gameSession.mySide));
		int newDan = -9999;
		if (myPi != null) {
			newDan = myPi.newD;
			if (newDan <= myPi.oldD) {
				// every 100th win is celebrated as well
				if (winner >= 0 && winner == gameSession.mySide && gameSession.info.phrase==null
						&& myPi.oldW > 0 && (myPi.oldW+1)%100==0) {
					newDan = myPi.oldW+1;
				}
				else {
					newDan = -9999;
				}
			}
		}
		if (newDan > -9999) {
			if (promoteDialog != null) {
				promoteDialog.dismiss();
				promoteDialog = null;
			}
			promoteDialog = new Dialog(this);
	    	promoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	promoteDialog.setContentView(R.layout.congrats_promote);
			TextView newDanLabel = promoteDialog.findViewById(R.id.new_dan_label);
			TextView nameLabel = promoteDialog.findViewById(R.id.name_label);
			TextView gtypeLabel = promoteDialog.findViewById(R.id.gtype_label);
			nameLabel.setText(myPi.name);
			gtypeLabel.setText(getString(R.string.app_name)+" "+GameText.gameTypeName(this, gameSession.info.gtype));
			if (newDan >= 50) {
				newDanLabel.setText(getString(R.string.win_format, newDan));
			}
			else {
				newDanLabel.setText(UiUtils.formatDan(this, myPi.newD, false));
			}
	    	Button closeButton = promoteDialog.findViewById(R.id.close_button);
	    	closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					promoteDialog.dismiss();
				}
			});
	    	promoteDialog.show();
		}
		// INVISIBLE keeps the button's space in the layout.
		reportButton.setVisibility(gameSession.canReport() ? View.VISIBLE : View.INVISIBLE);
    }

	private void removeScoreLabel() {
		boardView.removeView(scoreChangeLabel);
	}

	private int scoreLabelWidth;
	private int scoreLabelHeight;

	/**
	 * Board size in pixels; 0 means not measured, which defers refreshes.
	 */
	private int boardPixelWidth;
	private int boardPixelHeight;
	private int stoneWidth;
	private int stoneHeight;

	/**
	 * Cell size and intersection origin from updateBoardStyle; stone k sits at origin+cell*k.
	 */
	private float cellWidth;
	private float cellHeight;
	private int markerWidth;
	private int markerHeight;
	private float boardOriginX;
	private float boardOriginY;

	/**
	 * Added before flooring in onBoardTouch to shift each cell's touch area.
	 */
	private float touchOffset;

	/**
	 * px/py are screen cells. cellValue 0 removes the view; 1 is black and 2 white, and a nonzero
	 * recency adds 10 for the last-move drawable (11 black, 12 white). The tag skips redundant
	 * drawable sets. Stones center on the intersection: 760 pixels, 19 board, cell (3,3) gives
	 * margin 140-19.5 = 120. On 9 boards rows below the top shift up 4% of a cell, the bottom row
	 * 8%.
	 */
	private void placeStone(int boardSize, int px, int py, int cellValue, int recency) {
		synchronized (this) {
			ImageView labelView = stoneViews[py][px];
			if (cellValue==0) {
				if (labelView!=null) {
					boardView.removeView(labelView);
					stoneViews[py][px] = null;
				}
				return;
			}
			int imageKey = cellValue+(recency!=0?10:0);
			String tag = Integer.toString(imageKey);
			if (labelView!=null && tag.equals(labelView.getTag())) {
				return;
			}
			if (labelView==null) {
				labelView = new ImageView(this);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(stoneWidth, stoneHeight);
				double left = boardOriginX+cellWidth*px;
				double top = boardOriginY+py*cellHeight;
				lp.leftMargin = (int) (left-stoneWidth/2.0);
				lp.topMargin = (int) (top-stoneHeight/2.0);
				if (boardSize==9) {
					if (py==8) {
						lp.topMargin = (int) (lp.topMargin-cellHeight*0.08);
					}
					else if (py > 0) {
						lp.topMargin = (int) (lp.topMargin-cellHeight*0.04);
					}
				}
				boardView.addView(labelView, lp);
				stoneViews[py][px] = labelView;
			}
			Drawable newStone = blackStone;
			if (imageKey==2) {
				newStone = whiteStone;
			}
			else if (imageKey==11) {
				newStone = blackLastStone;
			}
			else if (imageKey==12) {
				newStone = whiteLastStone;
			}
			labelView.setImageDrawable(newStone);
			labelView.setTag(tag);
			// recency 2 marks the double-tap preview.
			if (recency==2) {
				startBlinking(px, py);
			}
		}
	}

	/**
	 * Fades 1 to 0 over 500 ms and back, forever, until cancelPendingMove clears it.
	 */
	private synchronized void startBlinking(int x, int y) {
		ImageView im = stoneViews[y][x];
		if (im==null) {
			return;
		}
		final AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(500);
		aa.setInterpolator(new LinearInterpolator());
		aa.setRepeatCount(Animation.INFINITE);
		aa.setRepeatMode(Animation.REVERSE);
		im.startAnimation(aa);
	}

	/**
	 * Cancels pending removals before detaching, so a stale removal cannot fire later.
	 */
	private void clearPassLabels() {
		if (blackPassHandler != null) {
			blackPassHandler.removeCallbacksAndMessages(null);
			blackPassHandler = null;
		}
		if (whitePassHandler != null) {
			whitePassHandler.removeCallbacksAndMessages(null);
			whitePassHandler = null;
		}
		boardView.removeView(blackPassLabel);
		boardView.removeView(whitePassLabel);
	}
	
	/**
	 * Black's label sits two label heights above center and white's one below; each disappears
	 * after 500 ms.
	 */
	private void showPassLabel(int side) {
		clearPassLabels();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(passLabelWidth, passLabelHeight);
		lp.leftMargin = (boardPixelWidth-passLabelWidth)/2;
		if (side==0) {
			lp.topMargin = boardPixelHeight/2-passLabelHeight*2;
			boardView.addView(blackPassLabel, lp);
			blackPassHandler = new Handler();
			blackPassHandler.postDelayed(new Runnable() {
		        @Override 
		        public void run() {
		        	boardView.removeView(blackPassLabel);
		        }
		     }, 500);
		}
		else {
			lp.topMargin = boardPixelHeight/2+passLabelHeight;
			boardView.addView(whitePassLabel, lp);
			whitePassHandler = new Handler();
			whitePassHandler.postDelayed(new Runnable() {
		        @Override 
		        public void run() {
		        	boardView.removeView(whitePassLabel);
		        }
		     }, 500);
		}
	}

	/**
	 * Anchored to the board's bottom edge, with the phrase localized first.
	 */
	private void showScoreChange(String str) {
		removeScoreLabel();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(scoreLabelWidth, scoreLabelHeight);
		lp.leftMargin = 0;
		lp.topMargin = boardPixelHeight-scoreLabelHeight;
		str = GameText.localizedPhrase(this, str);
		scoreChangeLabel.setText(str);
		boardView.addView(scoreChangeLabel, lp);
	}

	/**
	 * Inside the branch the move that led here is reviewMoves[currentMove-reviewStart-1], with
	 * side from the parity of currentMove-1: reviewStart 40 and currentMove 42 read reviewMoves[1]
	 * as white.
	 */
	private String currentMoveNotation() {
		if (reviewStart >= 0 && (currentMove - reviewStart) > 0) {
			int xy = reviewMoves.get(currentMove - reviewStart - 1);
			return KifRecord.notation(currentMove-1 & 1, xy%64, xy/64);
		}
		GameSession.MoveRecord mr = gameSession.moveAt(currentMove);
		return mr==null ? null : mr.notation;
	}

	/**
	 * Shows "N. move", N being the move count while following, and "--" when there is no move.
	 */
	private void updateMoveNotation() {
		if (moveNotation != null) {
			String moveLabel = currentMoveNotation();
			moveNotation.setText(String.format(Locale.ENGLISH, "%d. %s", currentMove==-1? gameSession.moveCount() : currentMove, moveLabel==null? "--" : KifRecord.formatNotation(this, moveLabel)));
		}
	}

	/**
	 * Rebuilds the position, then places stones and branch move numbers for every point. The move
	 * count before and after decides the pass label and move sound. The score text is the second
	 * ':' field of the first header line, hidden when it starts with "vs-".
	 */
	private void refreshBoard() {
    	synchronized (this) {
			if (!gameSession.isJoined()) {
				return;
			}
			if (!(layoutId==R.layout.game_position||layoutId==R.layout.game_watch)) {
				return;
			}
			if (boardPixelWidth==0) {
				pendingBoardUpdate = true;
				return;
			}
			pendingBoardUpdate = false;
			int boardSize = gameSession.boardSize();
			int oldMoveCount = boardState != null ? boardState.moveCount : 0;
			boardState = new KifRecord();
			boardState.load(gameSession, currentMove, reviewStart, reviewMoves);
			int moveCount = boardState.moveCount;
			updateBoardStyle(boardState.size);
			String scoreStr = null;
			if (boardState.header.lines != null) {
				scoreStr = boardState.header.lines.get(0).split(":")[1];
			}
			if (scoreStr != null && !scoreStr.startsWith("vs-")) {
				showScoreChange(scoreStr);
			} else {
				removeScoreLabel();
			}
			captureCount0.setText(String.format(Locale.US, "x%d", boardState.captureCount(flipped ? 1 : 0)));
			captureCount1.setText(String.format(Locale.US, "x%d", boardState.captureCount(flipped ? 0 : 1)));
			int snap = currentMove;
			for (int i = 0; i < boardSize; i++) {
				for (int j = 0; j < boardSize; j++) {
					int x = flipped ? boardSize - 1 - j : j;
					int y = flipped ? boardSize - 1 - i : i;
					int cellValue = boardState.board[i][j];
					// The last-move drawable is used only when not viewing moves past the branch
					// start.
					boolean animated = (reviewStart < 0 || reviewStart >= snap) && gameSession.isLastMove(snap, j, i);
					placeStone(boardSize, x, y, cellValue, animated ? 1 : 0);

					TextView textView = moveNumberViews[y][x];
					int moveNum = -1;
					// For each point, the last branch move on it up to the shown position wins, so
					// a retaken point shows its later number.
					if (reviewStart >= 0 && reviewStart < snap) {
						for (int k = 0; k < reviewMoves.size() && reviewStart + k < snap; k++) {
							if (i * 64 + j == reviewMoves.get(k)) {
								moveNum = k;
							}
						}
					}
					if (moveNum >= 0) {
						if (textView == null) {
							textView = new TextView(this);
							textView.setGravity(Gravity.CENTER);
							textView.setTypeface(null, Typeface.BOLD);
							textView.setShadowLayer(1, 1, 1, Color.BLACK);
							AutofitHelper autofit = AutofitHelper.create(textView);
							autofit.setMaxTextSize(cellHeight / 4.5f);
							autofit.setMinTextSize(4);
							autofit.setMaxLines(1);
							autofit.setEnabled(true);
							moveNumberViews[y][x] = textView;
						} else {
							boardView.removeView(textView);
						}
						int lx = (int) (boardOriginX + cellWidth * x - markerWidth / 2.0 - 1);
						int ly = (int) (boardOriginY + cellHeight * y - markerHeight / 2.0 - 1.0 - markerHeight * 0.05);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(markerWidth, markerHeight);
						lp.leftMargin = lx;
						lp.topMargin = ly;
						boardView.addView(textView, lp);
						textView.setText("" + (moveNum + 1));
						int matchIdx = i * 64 + j;
						// lastIdx is the branch move leading to the shown position; its number is
						// green, or darker green on a white stone.
						int lastIdx = reviewMoves.get(snap - reviewStart - 1);
						int textColor = Color.BLACK;
						if (matchIdx == lastIdx) {
							textColor = Color.GREEN;
							if (cellValue == 2) {
								textColor = 0xff00aa00;
							}
						} else if (cellValue == 0 && ((reviewStart + moveNum) & 1) == 1 || cellValue == 1) {
							textColor = Color.WHITE;
						}
						textView.setTextColor(textColor);
					} else if (textView != null) {
						boardView.removeView(textView);
						moveNumberViews[y][x] = null;
					}
				}
			}
			int lastMoveIndex = getLastMoveIndex();
			int shownMove = currentMove;
			if (shownMove == -1) {
				shownMove = lastMoveIndex;
			}

			if (layoutId == R.layout.game_watch) {
				kifFirstButton.setEnabled(shownMove > 0);
				kifPrevButton.setEnabled(shownMove > 0);
				kifNextButton.setEnabled(shownMove < lastMoveIndex);
				kifLastButton.setEnabled(shownMove < lastMoveIndex);
			}
			if (layoutId == R.layout.game_position) {
				// Pass and resign appear only on my turn in a live game.
				passButton.setVisibility(!(gameSession.info.finished || !gameSession.isMyTurn()) ? View.VISIBLE : View.INVISIBLE);
				resignButton.setVisibility(!(gameSession.info.finished || !gameSession.isMyTurn()) ? View.VISIBLE : View.INVISIBLE);
			}

			updateMoveNotation();
			String m = currentMoveNotation();
			if (m != null) {
				if (KifRecord.isPass(m)) {
					if (oldMoveCount != moveCount) {
						// The pass label needs a changed move count; the pass's own side picks the
						// label that appears.
						showPassLabel(m.charAt(0) == 'W' ? 1 : 0);
					}
				} else {
					clearPassLabels();
				}
				// Only a growing move count plays the sound, so stepping back stays silent.
				if (moveCount > oldMoveCount) {
					playMoveSound(!gameSession.info.finished);
				}
			} else {
				clearPassLabels();
			}
		}
	}

	/**
	 * At most one dialog per 5000 ms, however often disconnects are reported.
	 */
	private void showDisconnected(int errorCode) {
    	long now = UiUtils.now();
    	if (lastDisconnectShown != 0 && (now-lastDisconnectShown) <= 5000) {
    		return;
    	}
    	lastDisconnectShown = now;
        reconnectDialog.setMessage(getString(R.string.disconnected_errorcode_format,
        		errorCode));
    	reconnectDialog.show();
	}

	private void dismissReconnect() {
    	lastDisconnectShown = 0;
    	reconnectDialog.dismiss();
	}

	/**
	 * Runs at the start of most session callbacks; it also drops a pending interstitial and any
	 * preview stone.
	 */
	private void dismissAllDialogs() {
		hideDisconnectNotice();
		loadingDialog.dismiss();
		dismissReconnect();
		interstitialPending = false;
		cancelSelection();
	}

	private void cancelSelection() {
		cancelPendingMove();
	}

	/**
	 * Kept in adView so destroyAdView can free it when the layout changes.
	 */
	private void setupResultBanner() {
		adView = findViewById(R.id.game_result_banner);
		ViewGroup.LayoutParams lp = adView.getLayoutParams();
		lp.height = AdSize.BANNER.getHeightInPixels(this);
		adView.setLayoutParams(lp);
		AdRequestBuilder adRequestBuilder = new AdRequestBuilder(this);
		adView.loadAd(adRequestBuilder.build());
	}

	private void setupWatchBanner() {
		adView = findViewById(R.id.adView);
		ViewGroup.LayoutParams lp = adView.getLayoutParams();
		lp.height = AdSize.BANNER.getHeightInPixels(this);
		adView.setLayoutParams(lp);
		AdRequestBuilder adRequestBuilder = new AdRequestBuilder(this);
		adView.loadAd(adRequestBuilder.build());
	}

	private void destroyAdView() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
	}

	/**
	 * After the delay the ad shows only if still pending and one has loaded.
	 */
	private void scheduleInterstitial(long duration) {
		final Handler h = new Handler();
		final Timer tick = new Timer(false);
		tick.schedule(new TimerTask() {
			public void run() {
				h.post(new Runnable() {
					public void run() {
						if (interstitialPending && interstitialAd!=null) {
							interstitialAd.show(GameActivity.this);
						}
					}
				});
			}
		}, duration);
	}

	private void onCreateNoop() {
	}
}
