INSERT IGNORE INTO role_view (id, hierarchy, name) VALUES
(1, 1, 'SYSTEM_ADMIN'), (2, 2, 'MANAGER'), (3, 3, 'IT_ADMIN'), (4, 4, 'HR_ADMIN'),
(5, 5, 'AREA_MANAGER'), (6, 6, 'SUPERVISOR'), (7, 7, 'EMPLOYEE');

INSERT IGNORE INTO config (id, name, value, is_active, is_deleted) VALUES
(1, 'ANDROID_VERSION', '1.0.0', true, false), (2, 'IOS_VERSION', '1.0.0', true, false);

INSERT IGNORE INTO roleurlview (id, role_id, type, url)
SELECT r.id * 10 + u.n, r.id, u.type, u.url FROM role_view r CROSS JOIN (
  SELECT 1 AS n, 2 AS type, '/auth/api/logout' AS url
  UNION ALL SELECT 2, 2, '/auth/api/login/select-role'
  UNION ALL SELECT 3, 2, '/auth/api/validate-role'
  UNION ALL SELECT 4, 1, '/api/persons/{v}/exists'
  UNION ALL SELECT 5, 1, '/api/portals'
  UNION ALL SELECT 6, 4, '/api/persons/{v}'
) u;
