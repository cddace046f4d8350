package com.prinovio.mobile_ringtones.feedback

/**
 * The type of Feedback_home's mCallback field. Nothing sets the field or calls through it, so the
 * interface declares no members.
 */
interface OnFeedbackOptionListener
