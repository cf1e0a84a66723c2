package crawler.task;

public final class MailSender {
	public MailSender(AppContext ctx) {
	}
}
