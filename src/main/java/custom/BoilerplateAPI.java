package custom;

// The SDK's API object that the login and registration calls take
public class BoilerplateAPI {
	public String referral_code;
}
