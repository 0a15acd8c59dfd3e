package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The questions of a support topic come in question-and-answer pairs; a topic without questions
 * gives none.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionViewModelTest {

	@Test
	public void topicsGiveTheirQuestionAndAnswerPairs() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		String[] texts = resources.getStringArray(com.zentatix.android.everycallcontrol.R.array.support_questions_blocking);

		List<QuestionAdapter.Question> questions = QuestionViewModel.loadQuestions(resources, 0);
		assertEquals(texts.length / 2, questions.size());
		assertEquals(texts[0], questions.get(0).question);
		assertEquals(texts[1], questions.get(0).answer);

		assertTrue(QuestionViewModel.loadQuestions(resources, -1).isEmpty());
		assertTrue(QuestionViewModel.loadQuestions(resources, 99).isEmpty());
	}
}
