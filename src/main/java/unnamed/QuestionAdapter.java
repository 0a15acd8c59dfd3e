package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;

import java.util.List;

/**
 * Questions of a support topic. A tap opens or closes the row's answer and is reported as
 * (Question, Integer position).
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

	public static class Question {
		public final String question;
		public final String answer;
		public boolean expanded;

		public Question(String question, String answer) {
			this.question = question;
			this.answer = answer;
		}
	}

	private final List<Question> questions;
	private final RowListener listener;

	@SuppressWarnings("unchecked")
	public QuestionAdapter(List<?> questions, RowListener listener) {
		this.questions = (List<Question>) questions;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return questions == null ? 0 : questions.size();
	}

	@NonNull
	@Override
	public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_question_row, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
		Question item = questions.get(position);
		holder.question.setText(item.question);
		holder.answer.setText(item.answer);
		holder.answer.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
		holder.itemView.setOnClickListener(v -> {
			int pos = holder.getAdapterPosition();
			if (pos == RecyclerView.NO_POSITION)
				return;
			Question clicked = questions.get(pos);
			clicked.expanded = !clicked.expanded;
			notifyItemChanged(pos);
			listener.onRowEvent(clicked, pos);
		});
	}

	public static class QuestionViewHolder extends RecyclerView.ViewHolder {
		public final TextView question;
		public final TextView answer;

		public QuestionViewHolder(View view) {
			super(view);
			question = view.findViewById(R.id.screens_question);
			answer = view.findViewById(R.id.screens_answer);
		}
	}
}
