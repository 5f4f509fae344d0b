/*
 * Builds one screen holding seven horizontal step indicators, each showing a different number of
 * order steps with a different step marked as current. onCreateView inflates the layout into the
 * shared rootView field and then calls seven init methods in turn. Each init method looks up one
 * HorizontalStepView by its id, step_view0 to step_view6, and fills a list of labels. It then
 * chains the same colour and icon setters onto the view. The labels always keep the same fixed
 * order and only the list length and the completing position change between views.
 */
package com.talretix.redpacket.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talretix.redpacket.R;
import com.talretix.redpacket.views.stepview.HorizontalStepView;

import java.util.ArrayList;
import java.util.List;

public class OrderStepFragment extends Fragment {
    /**
     * Holds the inflated layout so the init methods can look up their step views with
     * findViewById; it must be assigned before any of them runs.
     */
    View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing null as the parent means the view is not attached here; the fragment framework
        // adds the returned view to the container itself.
        rootView = View.inflate(container.getContext(), R.layout.fragment_horizontal_stepview, null);
        // The seven calls are independent of one another and may run in any order, but all of them
        // need rootView set by the line above and an attached activity for getActivity().
        initStepView0();
        initStepView1();
        initStepView2();
        initStepView3();
        initStepView4();
        initStepView5();
        initStepView6();
        // Returns the same view the init methods configured, so their settings are what appears on
        // screen.
        return rootView;
    }

    /**
     * Configures step_view0 with all six labels and completing position 2, which is the third
     * label in the zero-based list.
     */
    private void initStepView0() {
        // The cast assumes the layout declares this id as a HorizontalStepView; any other view
        // type would throw ClassCastException here.
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view0);
        List<String> list = new ArrayList<>();
        list.add("接单");
        list.add("打包");
        list.add("出发");
        list.add("送单");
        list.add("完成");
        list.add("支付");
        // Each setter returns the step view itself, which is why the calls can be chained; the
        // colours and icons come from the activity's resources, so the fragment must be attached.
        mStepView
                .setCompletingPosition(2)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }


    /**
     * Configures step_view1 with a single label and completing position 0, the only index that
     * list has.
     */
    private void initStepView1() {
        List<String> list = new ArrayList<>();
        list.add("接单");

        // The label list is built before the lookup here, unlike the other init methods; the order
        // makes no difference because the list is only used in the chain below.
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view1);
        mStepView
                .setCompletingPosition(0)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }

    /**
     * Configures step_view2 with the first two labels and completing position 0, the first of
     * them.
     */
    private void initStepView2() {
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view2);
        List<String> list = new ArrayList<>();
        list.add("接单");
        list.add("打包");
        mStepView
                .setCompletingPosition(0)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }

    /**
     * Configures step_view3 with the first three labels and completing position 1, the middle one
     * of the three.
     */
    private void initStepView3() {
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view3);
        List<String> list = new ArrayList<>();
        list.add("接单");
        list.add("打包");
        list.add("出发");
        mStepView
                .setCompletingPosition(1)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }


    /**
     * Configures step_view4 with the first four labels and completing position 2, the third of
     * four.
     */
    private void initStepView4() {
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view4);
        List<String> list = new ArrayList<>();
        list.add("接单");
        list.add("打包");
        list.add("出发");
        list.add("送单");
        mStepView
                .setCompletingPosition(2)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }

    /**
     * Configures step_view5 with the first five labels and completing position 3, the fourth of
     * five.
     */
    private void initStepView5(){
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view5);
        List<String> list = new ArrayList<>();
        list.add("接单");
        list.add("打包");
        list.add("出发");
        list.add("送单");
        list.add("完成");
        mStepView
                .setCompletingPosition(3)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }

    /**
     * Configures step_view6 with the same six labels as step_view0, but with completing position 4
     * instead of 2, so the two views differ only in which step is current.
     */
    private void initStepView6() {
        HorizontalStepView mStepView = (HorizontalStepView) rootView.findViewById(R.id.step_view6);
        List<String> list = new ArrayList<>();
        list.add("接单");
        list.add("打包");
        list.add("出发");
        list.add("送单");
        list.add("完成");
        list.add("支付");
        // The colour and icon arguments match those in every other init method, so only the labels
        // and the position vary across the seven views.
        mStepView
                .setCompletingPosition(4)
                .setStepTexts(list)
                .setCompletedLineColor(ContextCompat.getColor(getActivity(), android.R.color.white))        //设置StepsViewIndicator完成线的颜色
                .setUncompletedLineColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))  //设置StepsViewIndicator未完成线的颜色
                .setCompletedTextColor(ContextCompat.getColor(getActivity(), android.R.color.white))   //设置StepsView text完成线的颜色
                .setUncompletedTextColor(ContextCompat.getColor(getActivity(), R.color.uncompleted_text_color))     //设置StepsView text未完成线的颜色
                .setCompleteIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.complted))         //设置StepsViewIndicator CompleteIcon
                .setDefaultIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.default_icon))         //设置StepsViewIndicator DefaultIcon
                .setAttentionIcon(ContextCompat.getDrawable(getActivity(), R.mipmap.attention));
    }
}
