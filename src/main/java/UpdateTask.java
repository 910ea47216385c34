/**
 * Runnable whose run method only calls TextEngine.f_sc_run.
 */
public final class UpdateTask implements Runnable
{
	@SuppressWarnings({ "unused" })
	private UpdateTask()
	{
	}

	public UpdateTask(GameCore core)
	{
	}

	@Override
	public final void run()
	{
		TextEngine.f_sc_run();
	}
}
