// Plain stand-in for the RuStore review SDK (review flow handle), written for this project.
package ru.rustore.sdk.review.model

/** Handle for one review flow, returned by requestReviewFlow() and passed to launchReviewFlow(). */
class ReviewInfo(val id: Int)
