/*
 * Callbacks a TopicView sends when tapped: one for the trace tile and one carrying the tapped
 * topic.
 */
package com.lanvivo.Algemator;

public interface TopicViewDelegate {

	void traceClicked();
	void topicViewClicked(Topic topic);
}
