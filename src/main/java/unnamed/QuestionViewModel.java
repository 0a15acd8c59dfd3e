package unnamed;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.lifecycle.MutableLiveData;

import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Questions of one support topic. Entry i of the support_question_sets array is the string array of
 * topic i (the same index as support_titles), holding question and answer by turns.
 */
public class QuestionViewModel extends BaseViewModel {

	public final MutableLiveData<List<QuestionAdapter.Question>> data = new MutableLiveData<>();

	public QuestionViewModel(Application application) {
		super(application);
	}

	/**
	 * Loads the questions of the topic; a topic without questions (or -1, none) gives an empty list.
	 */
	public void setType(int type) {
		data.setValue(loadQuestions(getApplication().getResources(), type));
	}

	public static List<QuestionAdapter.Question> loadQuestions(Resources resources, int type) {
		List<QuestionAdapter.Question> questions = new ArrayList<>();
		TypedArray sets = resources.obtainTypedArray(R.array.support_question_sets);
		try {
			int setId = type >= 0 && type < sets.length() ? sets.getResourceId(type, 0) : 0;
			if (setId == 0)
				return questions;
			String[] texts = resources.getStringArray(setId);
			for (int i = 0; i + 1 < texts.length; i += 2)
				questions.add(new QuestionAdapter.Question(texts[i], texts[i + 1]));
			return questions;
		} finally {
			sets.recycle();
		}
	}
}
