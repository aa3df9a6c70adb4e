/*
 * Shows the outcome of a flashcard session. It receives the cards through its arguments, counts
 * how many were seen and how many were both known and had their answer seen, and renders a rated
 * score message and a two-slice pie chart. onCreate reads the arguments and onCreateView finds the
 * views, then calls updateChart last, because updateChart needs flashcardItems, scoreText and
 * pieChart all set. When the fragment is nested in a parent, it stops that parent's speech before
 * drawing.
 */
package com.bravolor.mainmodel.helper.training;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravolor.mainmodel.helper.DictionaryDbHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.MPPointF;

import app.main.resources.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * <p>
 * Use the {@link FlashcardResultFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FlashcardResultFragment extends Fragment implements View.OnClickListener {

    TextView scoreText;
    PieChart pieChart;
    /**
     * Cards passed in by newInstance. This stays null when there are no arguments, and updateChart
     * then returns at once without touching the views.
     */
    ArrayList<FlashcardItem> flashcardItems;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateChart() {
        if(flashcardItems == null)
            return;
        ArrayList<PieEntry> entries = new ArrayList<>();

        // An item counts as good only if it is known and its answer was seen, while totalAnswers
        // counts seen items. The two tallies are taken independently in one pass.
        int good = 0, totalAnswers = 0;
        for(FlashcardItem item : flashcardItems) {
            if(item.isKnown() && item.isAnswerSeen())
                ++good;
            if(item.isSeen())
                ++totalAnswers;
        }
        // This slice holds the seen items not counted as good. For example, 10 seen and 8 good
        // give 2 here and a ratio of 0.8.
        float learning = totalAnswers - good;
        // This is float division, so with no seen items it yields NaN rather than throwing. Every
        // threshold comparison below then fails, the last message is picked, and the chart is
        // hidden further down.
        float trueQuestions = good / (float) totalAnswers;
        String message;
        // Bands are checked from the highest down and the first match wins. A ratio of 0.8 misses
        // 0.86 but reaches 0.76, so it gets the good rating.
        if (trueQuestions >= 0.96f) {
            message = getString(R.string.jr_label_correct) + "<br><font color=\"#5BA845\">" + getString(R.string.jr_excellent) + "</font>";
        } else if (trueQuestions >= 0.86f) {
            message = getString(R.string.jr_label_correct) + "<br><font color=\"#5BA845\">" + getString(R.string.jr_very_good) + "</font>";
        } else if (trueQuestions >= 0.76f) {
            message = getString(R.string.jr_label_correct) + "<br><font color=\"#5BA845\">" + getString(R.string.jr_good) + "</font>";
        } else if (trueQuestions >= 0.46) {
            message = getString(R.string.jr_label_correct) + "<br><font color=\"#5BA845\">" + getString(R.string.jr_average)  + "</font>";
        } else {
            message = getString(R.string.jr_label_correct) + "<br><font color=\"#5BA845\">" + getString(R.string.jr_bad) + "</font>";
        }
        scoreText.setText(Html.fromHtml(message));
        // The score text is set before this check, so it still shows when nothing was seen; only
        // the chart is removed from the layout.
        if(totalAnswers == 0) { pieChart.setVisibility(View.GONE); return; }


        // The pattern keeps at most two decimals and drops trailing zeros, so 0.8 shows as 80% and
        // two of three shows as 66.67%.
        String centerText = new DecimalFormat("#.##").format(trueQuestions*100) + "%";
        pieChart.setCenterText(Html.fromHtml(centerText));

        // Entry order fixes the colours: the learning slice takes the first colour in the list and
        // the learned slice takes the second.
        entries.add(new PieEntry(learning, getString(R.string.jr_label_answer_learning), 0));
        entries.add(new PieEntry(good, getString(R.string.jr_label_answer_learned), 1));

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0.f,40.f));
        dataSet.setSelectionShift(5);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(getContext(), R.color.chartColorFirst));
        colors.add(ContextCompat.getColor(getContext(), R.color.chartColorSecond));
        colors.add(Helper.resolveThemeColor(getContext(), R.attr.chartAccent));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // Zero decimal digits, so each slice is labelled with a whole count rather than a
        // fraction.
        data.setValueFormatter(new DefaultValueFormatter(0));
        data.setValueTextSize(15f);
        data.setValueTextColor(Color.WHITE);

        pieChart.setDrawEntryLabels(false);
        pieChart.setCenterTextSize(16);
        pieChart.setData(data);
        pieChart.getDescription().setEnabled(false);

        // The chart redraws with the new data and then animates both axes over two seconds.
        pieChart.invalidate();

        pieChart.animateXY(2000, 2000);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static FlashcardResultFragment newInstance(ArrayList<FlashcardItem> items, int currentIndex) {
        FlashcardResultFragment fragment = new FlashcardResultFragment();
        Bundle args = new Bundle();
        // This key must match the one onCreate reads back.
        args.putParcelableArrayList("flashcard_items", items);
        args.putInt("current_index", currentIndex);
        fragment.setArguments(args);
        return fragment;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            flashcardItems = getArguments().getParcelableArrayList("flashcard_items");
            getArguments().getInt("current_index");
        }
        DictionaryDbHelper.getInstance(getContext(), null);
        super.onCreate(savedInstanceState);
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.m2_layout_flashcard_result, container, false);
        pieChart = view.findViewById(R.id.piechart);
        scoreText = view.findViewById(R.id.textview_score);
        // When nested, the parent must be a TrainingFragment or this cast throws. Stopping its
        // speech keeps it from talking over the result page.
        if(getParentFragment()!=null)
            ((TrainingFragment) getParentFragment()).stopSpeech();

        // This runs only after both views are found, because updateChart writes to each of them.
        updateChart();
        return view;
    }
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View v) {

    }
}
