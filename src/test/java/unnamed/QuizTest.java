/*
 * Plays quizzes through the emulator's keys, then checks the sound that was started, the options
 * offered, the counts and the score that each answer leaves. offered, heard and key read or drive
 * the canvas's quiz fields for the question at hand. Every test ends its session with endSession,
 * so the next test starts from the main menu. Some tests write rank, streak or questionStartTime
 * directly, to reach a rank step or a timing case without playing many questions.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class QuizTest extends Emulator {

	/**
	 * Only the first questionCount entries of answerOptions are in use, so the rest of the array
	 * is cut off.
	 */
	static int[] offered() {
		return Arrays.copyOf(canvas.answerOptions, canvas.questionCount);
	}

	/* The player was started on a segment of the asked answer */
	static void heard(int[][] table) {
		// The segment must be one of those listed for the asked answer, and the player must
		// already be running.
		assertTrue(Arrays.stream(table[asked()]).anyMatch(n -> n == canvas.currentSegment));
		assertEquals(Player.STARTED, canvas.player.getState());
	}

	/* Answers with the number keys: '*' then a digit for the minor intervals */
	static void key(int option) throws InterruptedException {
		if (option > 9)
			press(Canvas.KEY_STAR);
		// Options 0 to 8 use keys 1 to 9, and 9 uses key 0; above 9, '*' comes first, so option 12
		// is '*' then 3.
		press(Canvas.KEY_NUM0 + (option < 9 ? option + 1 : option - 9));
	}

	static void offers(int[] options, String... items) throws InterruptedException {
		choose(items);
		// The message names the last group checked; each list ends with 29, the option that
		// endSession answers to end a quiz.
		assertArrayEquals(items[items.length - 2], options, offered());
		endSession();
	}

	@Test
	public void scales() throws Exception {
		choose("Scales", "Individual scales", "Ionian (Major Scale)", "Dorian", "Play scales");
		assertEquals(QUIZ, canvas.screenState);
		heard(canvas.scaleSequences);
		int score = canvas.score;
		key(asked());
		assertEquals(1, canvas.correctCount);
		assertTrue(canvas.score > score);
		next();
		heard(canvas.scaleSequences);
		// Only options 0 and 1 are offered here, so 1 - asked() is always the wrong answer; it
		// adds to totalAnswers but not to correctCount.
		key(1 - asked());
		assertEquals(1, canvas.correctCount);
		assertEquals(2, canvas.totalAnswers);
		endSession();
	}

	@Test
	public void chords() throws Exception {
		choose("Chords", "Seventh chords", "7th maj 3rd root", "Play chords");
		heard(canvas.seventhSequences);
		answer(asked());
		assertEquals(1, canvas.correctCount);
		next();
		heard(canvas.seventhSequences);
		answer(1 - asked());
		assertEquals(1, canvas.correctCount);
		assertEquals(2, canvas.totalAnswers);
		press(FIRE);
		waitFor(() -> canvas.screenState == CORRECTOMETER && canvas.feedbackTimer == 0);
		Player last = canvas.player;
		// The verdict screen stays up while the replay plays on a new player.
		press(SOFTLEFT); /* replays the last example */
		assertEquals(CORRECTOMETER, canvas.screenState);
		assertTrue(last != canvas.player && canvas.player.getState() == Player.STARTED);
		last = canvas.player;
		press(SOFTLEFT); /* a replay closes the player it replaces */
		assertEquals(Player.CLOSED, last.getState());
		press(FIRE);
		assertEquals(QUIZ, canvas.screenState);
		waitFor(() -> canvas.keyCooldown == 0);
		endSession();
	}

	@Test
	public void intervalsAndTheStarKey() throws Exception {
		choose("Intervals", "Individual intervals", "Major intervals", "Minor intervals", "Play intervals");
		heard(canvas.intervalSequences);
		key(asked());
		assertEquals(asked(), canvas.answerOptions[canvas.cursor]);
		assertEquals(1, canvas.correctCount);
		next();
		heard(canvas.intervalSequences);
		// Worked example: if 2 is asked, other is 12; key(2) sends 3, and key(12) sends '*' then
		// 3.
		int other = asked() < 9 ? asked() + 10 : asked() - 10; /* the same digit with or without '*' */
		key(other);
		assertEquals(other, canvas.answerOptions[canvas.cursor]);
		assertEquals(1, canvas.correctCount);
		assertEquals(2, canvas.totalAnswers);
		endSession();
	}

	@Test
	public void checkedGroupsOfferTheirAnswersMergedAndSorted() throws Exception {
		// Answers of all checked groups are merged without duplicates and sorted, with 29 last.
		offers(new int[] { 0, 1, 3, 4, 5, 7, 8, 29 }, "Scales", "Groups of scales", "Modal scales maj 3rd", "Minor Scales", "Play scales");
		offers(new int[] { 1, 3, 4, 7, 8, 14, 16, 29 }, "Intervals", "Individual intervals", "Perfect and tritone", "Mild dissonance", "Play intervals");
		offers(new int[] { 0, 3, 29 }, "Intervals", "Consonance diss..", "Sharp dissonance", "Perfect consonance", "Play intervals");
		offers(new int[] { 0, 1, 2, 3, 4, 5, 29 }, "Chords", "Triads", "Maj/min all inv.", "Play chords");
		offers(new int[] { 2, 3, 6, 7, 29 }, "Chords", "Seventh chords", "7th maj 3rd 2nd inv.", "7th min 3rd 2nd inv.", "Play chords");
		offers(new int[] { 0, 1, 6, 7, 29 }, "Chords", "9th,11th,13th,sus4", "Maj 9th,Maj 13th", "Min 9th,Min 11th", "Play chords");
	}

	@Test
	public void playWithTooFewCheckedDoesNothing() throws Exception {
		// Each try checks one group or none, so Play must leave the menu shown; two LEFT presses
		// then return to the main menu.
		String[][] tries = { { "Scales", "Individual scales", "Dorian", "Play scales" },
				{ "Intervals", "Consonance diss..", "Mild dissonance", "Play intervals" },
				{ "Chords", "Triads", "Play chords" }, { "Scales", "Groups of scales", "Play scales" },
				{ "Intervals", "Individual intervals", "Play intervals" } };
		for (String[] items : tries) {
			choose(items);
			assertEquals(MENU, canvas.screenState);
			press(LEFT, LEFT);
			assertEquals(1, canvas.menuId);
		}
	}

	@Test
	public void streakRanksUpAndAWrongAnswerDown() throws Exception {
		choose("Chords", "Triads", "Maj/min root", "Play chords");
		// The streak that takes each rank to the next one, from rank 0 up to rank 6.
		int[] streaks = { 3, 5, 8, 12, 20, 30 };
		for (int rank = 0; rank < 6; rank++) {
			canvas.rank = rank;
			// Two below the threshold, so the first right answer must not rank up and the second
			// must reach it exactly.
			canvas.streak = streaks[rank] - 2;
			answer(asked());
			assertEquals(rank, canvas.rank);
			assertFalse(canvas.rankedUp);
			next();
			int score = canvas.score;
			answer(asked());
			assertEquals(streaks[rank], canvas.streak);
			assertEquals(rank + 1, canvas.rank);
			assertTrue(canvas.rankedUp);
			/* 4 a wrong answer offered, 2 a rank step, 100 when quick */
			assertEquals(score + 2 * 4 + (rank + 2) * 2 + (canvas.timeBonus ? 100 : 0), canvas.score);
			// Worked example: going from rank 0 to rank 1 adds 8 + 4 = 12, or 112 with the time
			// bonus.
			next();
		}
		int score = canvas.score;
		// After the loop the rank is 6; a wrong answer drops it one step, clears the streak and
		// adds nothing to the score.
		answer(1 - asked());
		assertEquals(5, canvas.rank);
		assertEquals(0, canvas.streak);
		assertEquals(score, canvas.score);
		endSession();
	}

	@Test
	public void quickAnswersEarnTheTimeBonus() throws Exception {
		// Entry 5 of category 5 counts the time bonuses of the individual scales; only the first
		// of the two answers below should add one.
		int bonuses = canvas.categoryStats[5][5];
		choose("Scales", "Individual scales", "Ionian (Major Scale)", "Dorian", "Play scales");
		// Moving the start back makes the answer look 3 s late, under the 4.4 s allowed; 4.5 s
		// below goes past it.
		canvas.questionStartTime -= 3000; /* scales allow 4.4 s */
		answer(asked());
		assertTrue(canvas.timeBonus);
		next();
		canvas.questionStartTime -= 4500;
		answer(asked());
		assertFalse(canvas.timeBonus);
		assertEquals(bonuses + 1, canvas.categoryStats[5][5]);
		endSession();
		choose("Intervals", "Individual intervals", "Major intervals", "Play intervals");
		answer(asked());
		assertTrue(canvas.timeBonus);
		next();
		canvas.questionStartTime -= 2000; /* others 2 s */
		answer(asked());
		assertFalse(canvas.timeBonus);
		endSession();
	}

	@Test
	public void endSessionReturnsToTheMenuAndAddsItsTime() throws Exception {
		long total = canvas.totalTimeMillis;
		choose("Intervals", "Consonance diss..", "Sharp dissonance", "Mild dissonance", "Play intervals");
		// The session lasts at least a second, which must be added both to the total time and to
		// entry 4 of category 10, the category of this quiz.
		Thread.sleep(1000);
		endSession();
		assertEquals(MENU, canvas.screenState);
		assertEquals(1, canvas.menuId);
		assertTrue(canvas.totalTimeMillis >= total + 1000);
		assertTrue(canvas.categoryStats[10][4] >= 1000);
	}
}
