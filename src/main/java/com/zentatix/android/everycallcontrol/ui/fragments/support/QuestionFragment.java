/*
 * Lists the questions for one support topic. The topic index arrives as the "TYPE" argument.
 * onViewCreated uses it to pick a heading from the support_titles array, or "Question" when it is
 * absent, and passes it to the view model with setType. Each list the view model emits is wrapped
 * in a new QuestionAdapter with a no-op click callback and set on the recycler.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.support;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import java.util.Arrays;
import java.util.List;

import unnamed.QuestionAdapter;
import unnamed.AppContext;
import unnamed.QuestionViewModel;

public class QuestionFragment extends BaseFragment<QuestionViewModel> {

    public RecyclerView questionList;
    public QuestionAdapter adapter;
    /**
     * -1 means no topic was given. Any other value is an index into support_titles, as set by
     * SupportFragment.openQuestion.
     */
    public int questionType = -1;

    private void showQuestions(List questions) {
        // A fresh adapter is built for every emission and replaces the previous one on the
        // recycler.
        adapter = new QuestionAdapter(questions, (item, index) -> {
        });
        questionList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.question_fragment);
        setViewModelClass(QuestionViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        getViewModel().data.observe(this, this::showQuestions);
    }

    public String getTitle() {
        return "Question";
    }

    public final void onBackClicked(View v){
        activity.onBackPressed();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar()
                .showTitleWithBack(getTitle(), this::onBackClicked);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("TYPE")) {
            questionType = getArguments().getInt("TYPE");
        }

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // The index must lie within support_titles, or get throws IndexOutOfBoundsException. For
        // example, with five titles, TYPE 2 shows the third title.
        String title = questionType != -1 ? Arrays.asList(AppContext.getApplication().getResources().getStringArray(R.array.support_titles)).get(questionType) : getTitle();
        txtTitle.setText(title);

        getViewModel().setType(questionType);

        // showQuestions dereferences questionList, and this is the only place it is set.
        questionList = view.findViewById(R.id.rvQuestions);
    }
}
