-- Tables of the datastore's models (MariaDB/MySQL). Dates are stored as 'yyyy-MM-dd HH:mm:ss' text.

CREATE TABLE IF NOT EXISTS roles (
  role_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  description VARCHAR(255),
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS scopes (
  scope_id VARCHAR(255) PRIMARY KEY,
  resource VARCHAR(255),
  methods INT,
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS role_scopes (
  role_scope_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  role_id BIGINT NOT NULL REFERENCES roles(role_id) ON DELETE CASCADE,
  scope_id VARCHAR(255) NOT NULL REFERENCES scopes(scope_id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS credential (
  username VARCHAR(255) PRIMARY KEY,
  password VARCHAR(255) NOT NULL,
  temporary_password VARCHAR(255),
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS oauth_clients (
  oauth_client_id VARCHAR(255) PRIMARY KEY,
  client_secret VARCHAR(255) NOT NULL,
  confidential BOOLEAN,
  redirect_uri VARCHAR(1024),
  application_name VARCHAR(255),
  description VARCHAR(1024),
  supported_flows INT,
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS oauth_tokens (
  oauth_token_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  access_token TEXT NOT NULL,
  refresh_token VARCHAR(255) NOT NULL UNIQUE,
  token_type VARCHAR(32) NOT NULL,
  expire_period INT,
  client_id VARCHAR(255) REFERENCES oauth_clients(oauth_client_id) ON DELETE CASCADE,
  user_id VARCHAR(255),
  kid VARCHAR(255),
  mac_key VARCHAR(255),
  mac_algorithm VARCHAR(32),
  audience VARCHAR(1024),
  scopes TEXT,
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS notification_logs (
  notification_log_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  payload TEXT,
  recipients BIGINT,
  createddate VARCHAR(19)
);

CREATE TABLE IF NOT EXISTS logs (
  log_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  target VARCHAR(255) NOT NULL,
  action INT NOT NULL,
  identifier VARCHAR(255) NOT NULL,
  createddate VARCHAR(19)
);

CREATE TABLE IF NOT EXISTS operations (
  operation_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  target VARCHAR(255) NOT NULL,
  action VARCHAR(255) NOT NULL,
  status BIGINT NOT NULL,
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS manifests (
  name VARCHAR(255) PRIMARY KEY,
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS devices (
  device_id VARCHAR(255) PRIMARY KEY,
  token VARCHAR(255) NOT NULL,
  type VARCHAR(16) NOT NULL,
  active BOOLEAN NOT NULL DEFAULT TRUE
);

-- The example webapp's models (com.cydenex.datastore.example).

CREATE TABLE IF NOT EXISTS accounts (
  username VARCHAR(255) PRIMARY KEY,
  password VARCHAR(255) NOT NULL,
  temporary_password VARCHAR(255),
  role_id BIGINT REFERENCES roles(role_id) ON DELETE SET NULL,
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS categories (
  category_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);

CREATE TABLE IF NOT EXISTS items (
  item_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255),
  quantity INT NOT NULL DEFAULT 0,
  category_id BIGINT REFERENCES categories(category_id) ON DELETE SET NULL,
  picture VARCHAR(1024),
  createddate VARCHAR(19),
  lastmoddate VARCHAR(19) NOT NULL
);
